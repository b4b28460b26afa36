/*
 * Common harness for the app's tests. Each test gets a freshly launched MainActivity with
 * AndroidKeyStoreStandIn installed and Firebase signed out, and is unlocked unless a subclass says
 * otherwise. All time moves in 50 ms steps on both Robolectric's main looper and Compose's test
 * clock. Every wait polls a semantics condition between steps against a wall-clock deadline, so
 * work on real IO threads can finish. signUp and addEntry type into fields found by their labels
 * and wait for the next screen to appear.
 */
package com.velnoto.fortikey

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.velnoto.fortikey.stubs.AndroidKeyStoreStandIn
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Base of the app's tests: MainActivity launched under Robolectric behind its device lock, with helpers
 * that let the main looper's clock (Handler.postDelayed, delay on Main) and the real IO threads move on.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    // Effects and rememberCoroutineScope resume on the test (main) thread when the clock moves,
    // not on the IO thread that finished their work, as the app's main dispatcher would.
    @get:Rule
    val compose: ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Set in startApp and replaced by relaunch or by subclasses. closeApp checks isInitialized in
     * case startApp failed before the launch.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    /** False for tests of the lock screen itself: startApp then leaves the prompt showing. */
    open val unlockOnStart = true

    @Before
    fun startApp() {
        AndroidKeyStoreStandIn.install()
        // Clears any Firebase session left from an earlier test, so each test starts signed out on
        // the welcome screen.
        FirebaseAuth.getInstance().signOut()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        if (unlockOnStart) {
            // 100 ms lets the launch post its prompt, so the shadow has a current session to
            // authenticate.
            advanceClock(100)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            waitForText("Hoş Geldiniz")
        }
    }

    @After
    fun closeApp() {
        if (::scenario.isInitialized) scenario.close()
        // Robolectric drops the main looper's queue between tests. Work that closing posted (such as
        // applying MainActivity's onStop write to compose state) must run now, or compose's main
        // dispatcher stays waiting on a message that is gone and the next test never gets idle.
        // (No compose idling per step here: with no activity left, each wait takes seconds.)
        repeat(20) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
            compose.mainClock.advanceTimeBy(STEP)
        }
        compose.waitForIdle()
    }

    /** A new start of the app (its view models anew) behind the device lock, which lets the user in. */
    fun relaunch() {
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Unlike startApp, this waits for no screen, because what shows after unlocking depends on
        // whether a user is still signed in.
        advanceClock(100)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    /**
     * With substring, a node whose text only contains the given text also counts. The timeout is
     * wall time, not clock time.
     */
    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
        waitUntil("\"$text\" to show", timeoutMillis) { count(hasText(text, substring)) > 0 }

    /**
     * Matches the whole text only, so a node whose longer text merely contains it still counts as
     * gone.
     */
    fun waitForGone(text: String, timeoutMillis: Long = 10_000) =
        waitUntil("\"$text\" to go", timeoutMillis) { count(hasText(text)) == 0 }

    /**
     * Splits the duration into STEP pieces with a shorter last piece: 120 becomes 50, 50 and 20.
     * After the last step left drops to zero or below, which ends the loop.
     */
    fun advanceClock(millis: Long) {
        var left = millis
        while (left > 0) {
            step(minOf(left, STEP))
            left -= STEP
        }
    }

    /**
     * The letter u plus eight characters of a random UUID keeps accounts from separate tests and
     * runs apart.
     */
    fun newEmail(): String = "u${UUID.randomUUID().toString().take(8)}@example.com"

    /**
     * Starts from the sign-in screen, switches to the sign-up form and waits for its master
     * password field. An empty masterPassword leaves that field blank, and the method returns once
     * the vault list title shows.
     */
    fun signUp(email: String, password: String, masterPassword: String = "") {
        click(hasText("Hesabınız yok mu?"))
        waitForText("Ana Şifre")
        field("Email").performTextInput(email)
        field("Şifre").performTextInput(password)
        if (masterPassword.isNotEmpty()) field("Ana Şifre").performTextInput(masterPassword)
        click(hasText("Kaydı Ol"))
        waitForText("Şifrelerim")
    }

    /**
     * Must be called on the vault list. notes is typed only when it is given.
     */
    fun addEntry(title: String, username: String, password: String, notes: String = "") {
        click(hasContentDescription("Şifre Ekle"))
        waitForText("Yeni Şifre")
        field("Başlık").performTextInput(title)
        field("Kullanıcı Adı").performTextInput(username)
        field("Şifre").performTextInput(password)
        if (notes.isNotEmpty()) field("Notlar").performTextInput(notes)
        click(hasText("Kaydet"))
        // The title is in the form's field too: wait until the form is gone and the list shows it.
        waitUntil("\"$title\" in the list", 10_000) {
            count(hasText("Kaydet")) == 0 && count(hasText("Şifrelerim")) > 0 && count(hasText(title)) > 0
        }
    }

    /**
     * The set-text action picks the text field over a button or heading that shares its label.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * Waiting for idle first makes the lookup see the latest composition. One step afterwards lets
     * the click's effects start.
     */
    private fun click(matcher: SemanticsMatcher) {
        compose.waitForIdle()
        compose.onNode(matcher and hasClickAction()).performClick()
        step(STEP)
    }

    /**
     * fetchSemanticsNodes returns an empty list on no match instead of failing, which lets the
     * waits poll for absence.
     */
    private fun count(matcher: SemanticsMatcher): Int {
        compose.waitForIdle()
        return compose.onAllNodes(matcher).fetchSemanticsNodes().size
    }

    /**
     * done is checked before the deadline, so a condition that is already true returns without a
     * step. The deadline uses System.nanoTime because the IO threads run in real time.
     */
    private fun waitUntil(what: String, timeoutMillis: Long, done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMillis * 1_000_000
        while (!done()) {
            if (System.nanoTime() > end) throw AssertionError("Timed out waiting for $what")
            step(STEP)
        }
    }

    // Main-looper time moves by `millis`; the IO threads get a moment of real time to answer.
    private fun step(millis: Long) {
        // 5 ms of real sleep gives the IO threads time to answer before both clocks move by the
        // same millis.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.mainClock.advanceTimeBy(millis)
        compose.waitForIdle()
    }

    private companion object {
        /**
         * Step size in milliseconds, shared by advanceClock, every wait, click and closeApp.
         */
        const val STEP = 50L
    }
}
