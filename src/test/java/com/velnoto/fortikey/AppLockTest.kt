/*
 * Drives MainActivity's device lock through Robolectric's biometric shadows. The tests check that
 * the welcome screen shows only after the prompt succeeds and that a trip to the background locks
 * the app again. They also check how cancelling alternates between the biometric and screen-lock
 * prompts, what a device with no lock does, and how back presses exit. unlockOnStart is off, so
 * every test begins with the prompt up. advanceClock runs the prompt's posted work before the
 * shadow prompt is read or answered.
 */
package com.velnoto.fortikey

import android.hardware.biometrics.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

// The device lock in front of the app, with Robolectric's biometric shadows as the device.
class AppLockTest : AppTest() {
    /**
     * With this off, AppTest's startApp only launches the activity and leaves the biometric prompt
     * unanswered for the tests here.
     */
    override val unlockOnStart = false

    /**
     * onActivity runs the block on the main thread before returning, so the captured local carries
     * isFinishing out.
     */
    private fun isFinishing(): Boolean {
        var finishing = false
        scenario.onActivity { finishing = it.isFinishing }
        return finishing
    }

    /**
     * Sends back through the activity's OnBackPressedDispatcher, as the system back key does. It
     * then moves the clock so a toast or finish has happened before the caller checks.
     */
    private fun pressBack() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        advanceClock(100)
    }

    @Test
    fun appShowsOnlyAfterUnlockAndLocksAgainInBackground() {
        // Moves the clock first so the prompt shown on launch can be read from
        // ShadowBiometricPrompt.
        advanceClock(100)
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()
        assertEquals("FortiKey'e Erişim", prompt?.title)
        waitForText("Uygulama kilitli")
        waitForGone("Hoş Geldiniz")

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForText("Hoş Geldiniz")
        waitForGone("Uygulama kilitli")

        // Background and back: the content is hidden and a new prompt asks again.
        scenario.moveToState(Lifecycle.State.CREATED)
        // Going CREATED then RESUMED passes the activity through onStop and onStart, which is what
        // locks the content again.
        scenario.moveToState(Lifecycle.State.RESUMED)
        advanceClock(100)
        waitForGone("Hoş Geldiniz")
        waitForText("Uygulama kilitli")
        // The second prompt must be a new object, not the first one still showing.
        assertNotSame(prompt, ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForText("Hoş Geldiniz")
    }

    @Test
    fun cancelledPromptFallsBackToScreenLockAndNoLockDeviceOpensDirectly() {
        advanceClock(100)
        // A user cancel on the biometric prompt leads to the screen-lock prompt. The two are told
        // apart only by their subtitles.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "iptal")
        advanceClock(100)
        assertEquals("Uygulamaya erişmek için cihaz şifrenizi girin", ShadowBiometricPrompt.getCurrentPrompt()?.subtitle)
        // Dismissing the screen lock goes back to the combined prompt, and cancelling that to the screen lock
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "iptal")
        advanceClock(100)
        assertEquals("Uygulamaya erişmek için parmak izinizi kullanın", ShadowBiometricPrompt.getCurrentPrompt()?.subtitle)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "iptal")
        advanceClock(100)
        assertEquals("Uygulamaya erişmek için cihaz şifrenizi girin", ShadowBiometricPrompt.getCurrentPrompt()?.subtitle)
        waitForGone("Hoş Geldiniz")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForText("Hoş Geldiniz")

        // A device with neither biometrics nor a screen lock: no prompt, the app opens with a notice.
        scenario.close()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The shadow BiometricManager reports that it cannot authenticate, and this is set before
        // the next launch so the app takes its no-lock path.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(false)
        // The new launch goes into the inherited scenario so that closeApp closes it and not the
        // already closed one.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText("Hoş Geldiniz")
        assertEquals(
            "Cihazınızda ekran kilidi veya biyometrik güvenlik bulunmamaktadır",
            ShadowToast.getTextOfLatestToast()
        )
    }

    @Test
    fun backOnPromptExitsAndElsewhereNeedsTwoPresses() {
        advanceClock(100)
        // Back while the prompt is up finishes the activity with one press.
        pressBack()
        assertTrue(isFinishing())

        // A new activity keeps the crash logger that the first one installed
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        relaunch()
        // The same handler object after a second start shows that startup leaves an installed
        // default handler in place.
        assertSame(crashHandler, Thread.getDefaultUncaughtExceptionHandler())
        waitForText("Hoş Geldiniz")
        // Past the lock, the first press only shows the toast and the activity stays. A second
        // press 100 ms later finishes it.
        pressBack()
        assertEquals("Çıkmak için tekrar basın", ShadowToast.getTextOfLatestToast())
        assertFalse(isFinishing())
        pressBack()
        assertTrue(isFinishing())
    }
}
