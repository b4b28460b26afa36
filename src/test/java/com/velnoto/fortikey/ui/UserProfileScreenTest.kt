/*
 * Drives the profile screen through its validation messages, an account password change, a master
 * password change and account deletion. It then checks the results in the store, on sign-in and
 * after AppTest's relaunch. The waiting helpers poll a condition while advancing the clock in 50
 * ms steps. updateAndReturnToList accepts either of the two ways the app can end a change, and
 * PasswordRepository is read directly to show whether entries were re-encrypted or left as before.
 */
package com.velnoto.fortikey.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.velnoto.fortikey.AppTest
import com.velnoto.fortikey.model.PasswordEntry
import com.velnoto.fortikey.repository.PasswordRepository
import com.velnoto.fortikey.util.MasterPasswordManager
import com.velnoto.fortikey.util.SecurityUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UserProfileScreenTest : AppTest() {

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * Each click is followed by advanceClock(50) so work started by the click can proceed before
     * the next step.
     */
    private fun click(text: String) {
        compose.onNode(hasText(text) and hasClickAction()).performClick()
        advanceClock(50)
    }

    // For the buttons below the fold of the profile (performScrollTo never ends under AppTest's dispatcher)
    private fun clickBelow(text: String) {
        compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        advanceClock(50)
    }

    /**
     * Returns false instead of failing when nothing matches, so it can be polled inside waitFor.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The deadline is wall-clock time, not the test clock, so a condition that never holds fails
     * with an AssertionError after about 15 seconds; each check in between advances the clock by
     * 50 ms.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            advanceClock(50)
        }
    }

    /**
     * The !! throws once the user is signed out or deleted, so tests take the uid while still
     * signed in.
     */
    private fun uid() = FirebaseAuth.getInstance().currentUser!!.uid

    private fun stored(uid: String) = runBlocking { PasswordRepository().getPasswords(uid) }

    private fun openProfile() {
        compose.onNodeWithContentDescription("Profil").performClick()
        waitForText("Şifreyi Güncelle")
    }

    // The snackbar stays until its time on the compose clock runs out; the next one waits for it.
    private fun dismissSnackbar() = compose.mainClock.advanceTimeBy(5_000)

    // While the view model is Loading, NavGraph leaves the profile for the auth screen, which returns
    // to the list once the change is done; if the profile stayed, its snackbar reports the outcome.
    private fun updateAndReturnToList(successMessage: String) {
        clickBelow("Şifreyi Güncelle")
        // Either outcome ends the wait: the list after the auth screen's return, or the success
        // snackbar on the profile.
        waitFor("the change to end") { shown("Şifrelerim") || shown(successMessage) }
        if (!shown("Şifrelerim")) {
            compose.onNodeWithContentDescription("Geri").performClick()
            waitForText("Şifrelerim")
        }
    }

    /**
     * The master password fields stay empty, so only the account password changes.
     */
    private fun changeAccountPassword(current: String, new: String) {
        openProfile()
        field("Mevcut Şifre").performTextInput(current)
        field("Yeni Şifre").performTextInput(new)
        field("Yeni Şifre (Tekrar)").performTextInput(new)
        updateAndReturnToList("Şifreniz başarıyla güncellendi")
    }

    /**
     * Both fields are cleared first because the auth screen may still hold an earlier attempt, as
     * when a rejected sign-in is followed by another.
     */
    private fun signIn(email: String, password: String) {
        field("Email").performTextClearance()
        field("Email").performTextInput(email)
        field("Şifre").performTextClearance()
        field("Şifre").performTextInput(password)
        click("Giriş Yap")
    }

    /**
     * Expects the master password dialog, as after sign-in or a relaunch with no saved master
     * password, and waits for the list after confirming.
     */
    private fun enterMasterPassword(masterPassword: String) {
        waitForText("Ana Şifre Gerekli")
        field("Ana Şifre").performTextInput(masterPassword)
        click("Onayla")
        waitForText("Şifrelerim")
    }

    // As a sign-in through the master password dialog leaves it
    private fun saveMasterPassword(masterPassword: String) =
        assertTrue(MasterPasswordManager(ApplicationProvider.getApplicationContext()).saveMasterPassword(uid(), masterPassword))

    /**
     * Opens the entry from the list, reveals its password on the detail screen, checks it and goes
     * back, so it can be called for several entries in a row.
     */
    private fun assertDetailShows(title: String, password: String) {
        waitForText(title)
        click(title)
        waitForText("Şifre Detayı")
        compose.onNodeWithContentDescription("Şifreyi Göster").performClick()
        waitForText(password)
        compose.onNodeWithContentDescription("Geri").performClick()
        waitForText("Şifrelerim")
    }

    /**
     * Opens the confirm dialog from the delete button below the fold and submits the given
     * password.
     */
    private fun deleteAccount(password: String) {
        clickBelow("Hesabı Sil")
        waitForText("Hesap Silinsin mi?")
        field("Şifre").performTextInput(password)
        click("Sil")
    }

    @Test
    fun invalidInputOnlyShowsItsMessageAndChangesNothing() {
        signUp(newEmail(), "secret1")
        addEntry("Banka", "ali", "Pass-One1")
        val uid = uid()
        val before = stored(uid)
        openProfile()

        clickBelow("Şifreyi Güncelle")
        // With every field empty, the first check reports the missing current password.
        waitForText("Lütfen mevcut şifrenizi girin")

        dismissSnackbar()
        field("Mevcut Şifre").performTextInput("secret1")
        field("Yeni Şifre").performTextInput("secret2")
        field("Yeni Şifre (Tekrar)").performTextInput("secret3")
        clickBelow("Şifreyi Güncelle")
        // The current password is given but the two new ones differ.
        waitForText("Yeni şifreler eşleşmiyor")

        dismissSnackbar()
        // The new password fields are emptied so that the master password mismatch is the check
        // reached next.
        field("Yeni Şifre").performTextClearance()
        field("Yeni Şifre (Tekrar)").performTextClearance()
        field("Yeni Ana Şifre").performTextInput("master-2")
        field("Yeni Ana Şifre (Tekrar)").performTextInput("master-3")
        clickBelow("Şifreyi Güncelle")
        waitForText("Yeni ana şifreler eşleşmiyor")

        dismissSnackbar()
        field("Yeni Ana Şifre").performTextClearance()
        field("Yeni Ana Şifre (Tekrar)").performTextClearance()
        clickBelow("Şifreyi Güncelle")
        // With no new password of either kind there is nothing to change.
        waitForText("Değiştirmek için yeni bir şifre veya ana şifre girin")

        // Still on the profile, and no entry was re-encrypted
        advanceClock(500)
        compose.onNodeWithText("Profil").assertExists()
        assertEquals(before, stored(uid))
    }

    @Test
    fun changedAccountPasswordIsTheOneThatSignsIn() {
        val email = newEmail()
        signUp(email, "secret1")
        addEntry("Banka", "ali", "Pass-One1")
        // Saves secret1 as this uid's master password; the relaunch below then opens the list
        // without the dialog.
        saveMasterPassword("secret1")
        changeAccountPassword("secret1", "secret2")

        // A new start derives the key from the saved master password, which now matches the entries
        relaunch()
        assertDetailShows("Banka", "Pass-One1")

        compose.onNodeWithContentDescription("Çıkış Yap").performClick()
        waitForText("Hoş Geldiniz")
        // The old account password is now rejected.
        signIn(email, "secret1")
        waitForText("Geçersiz giriş bilgileri", substring = true)
        signIn(email, "secret2")
        // The new account password signs in, and the master dialog then accepts secret2.
        enterMasterPassword("secret2")
    }

    @Test
    fun separateMasterPasswordStillOpensTheVaultAfterAnAccountPasswordChange() {
        signUp(newEmail(), "secret1", masterPassword = "Ayri.Ana5")
        addEntry("Spor Salonu", "ali", "Kondisyon-3")
        changeAccountPassword("secret1", "secret2")

        relaunch()
        // No master password was saved in this test, so the relaunch opens the dialog, and the
        // separate master still decrypts the entry.
        enterMasterPassword("Ayri.Ana5")
        assertDetailShows("Spor Salonu", "Kondisyon-3")
    }

    @Test
    fun masterPasswordChangeThatCannotReEncryptEveryEntryChangesNone() {
        signUp(newEmail(), "secret1", masterPassword = "master-1")
        addEntry("Banka", "ali", "Pass-One1")
        val uid = uid()
        // An entry that the vault's key does not open
        val foreign = SecurityUtil.encrypt("x", SecurityUtil.deriveKeyFromPassword("other"))
        // Added straight through the repository, bypassing the UI, with a password encrypted under
        // another master's key.
        runBlocking { PasswordRepository().addPassword(uid, PasswordEntry(title = "Yabancı", password = foreign)) }
        val before = stored(uid)
        openProfile()
        field("Mevcut Şifre").performTextInput("secret1")
        field("Yeni Ana Şifre").performTextInput("master-2")
        field("Yeni Ana Şifre (Tekrar)").performTextInput("master-2")
        clickBelow("Şifreyi Güncelle")
        waitForText("Şifreleri yeniden şifreleme başarısız oldu")
        // Re-encryption is all or nothing: the failed change leaves even the readable Banka entry
        // as it was.
        assertEquals(before, stored(uid))
    }

    @Test
    fun changedMasterPasswordReEncryptsEveryEntryAndKeepsThemReadable() {
        signUp(newEmail(), "secret1", masterPassword = "master-1")
        addEntry("Banka", "ali", "Pass-One1")
        addEntry("Posta", "veli", "Pass-Two2")
        val uid = uid()
        // Saved first, so the change has a stored master password to replace.
        saveMasterPassword("master-1")
        openProfile()
        field("Mevcut Şifre").performTextInput("secret1")
        field("Yeni Ana Şifre").performTextInput("master-2")
        field("Yeni Ana Şifre (Tekrar)").performTextInput("master-2")
        updateAndReturnToList("Ana şifreniz başarıyla güncellendi")

        // Every stored password must decrypt under the key derived from master-2, checked against
        // the store as well as on screen.
        val newKey = SecurityUtil.deriveKeyFromPassword("master-2")
        assertEquals(
            mapOf("Banka" to "Pass-One1", "Posta" to "Pass-Two2"),
            stored(uid).associate { it.title to SecurityUtil.decrypt(it.password, newKey) }
        )
        assertDetailShows("Banka", "Pass-One1")
        assertDetailShows("Posta", "Pass-Two2")

        // A new start derives the key from the saved master password, which is now the new one
        relaunch()
        assertDetailShows("Posta", "Pass-Two2")
    }

    @Test
    fun deletingTheAccountNeedsTheRightPasswordAndRemovesEverything() {
        val email = newEmail()
        signUp(email, "secret1")
        addEntry("Banka", "ali", "Pass-One1")
        val uid = uid()

        // A wrong password: the view model's error sends the app to the auth screen, nothing is gone
        openProfile()
        deleteAccount("wrong-pass")
        waitForText("Şifre doğrulanamadı", substring = true)
        waitForText("Hoş Geldiniz")
        // The entry is still stored and the user still signed in, though the app shows the auth
        // screen.
        assertEquals(1, stored(uid).size)
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        signIn(email, "secret1")
        // Signing back in leads through the master password dialog to the list with the entry.
        enterMasterPassword("secret1")
        waitForText("Banka")

        openProfile()
        deleteAccount("secret1")
        // Waits on the auth state rather than on a screen; deleting the account signs the user
        // out.
        waitFor("the account to go") { FirebaseAuth.getInstance().currentUser == null }
        advanceClock(500)
        waitForText("Hoş Geldiniz")
        // Entries under the old uid are gone from the store, and the deleted account can no longer
        // sign in.
        assertEquals(emptyList<Any>(), stored(uid))
        assertNull(FirebaseAuth.getInstance().currentUser)
        signIn(email, "secret1")
        waitForText("Geçersiz giriş bilgileri", substring = true)
    }
}
