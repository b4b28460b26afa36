/*
 * Tests the sign-in and sign-up screen end to end. It covers field validation, error display, the
 * password reset dialog, and the master password dialog shown when a signed-in user has no key
 * yet. Accounts are created directly through FirebaseAuth and signed out, so each test starts on
 * the welcome screen. The file's own click moves the clock 50 ms and, unlike AppTest's, does not
 * wait for idle before the lookup.
 */
package com.velnoto.fortikey.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.velnoto.fortikey.AppTest
import com.velnoto.fortikey.model.PasswordEntry
import com.velnoto.fortikey.repository.PasswordRepository
import com.velnoto.fortikey.util.SecurityUtil
import com.velnoto.fortikey.viewmodel.AuthUiState
import com.velnoto.fortikey.viewmodel.AuthViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AuthScreenTest : AppTest() {

    @Test
    fun signUpWithBlankMasterPasswordOpensVaultKeyedByLoginPassword() {
        // Done on the master password field submits as the button does: blank email first
        click(hasText("Hesabınız yok mu?"))
        field("Şifre").performTextInput("secret1")
        // The IME action on the last field submits the form. With the email still empty, the
        // blank-field error shows first.
        field("Ana Şifre").performImeAction()
        waitForText("Email ve şifre boş bırakılamaz")
        field("Email").performTextInput(newEmail())
        field("Ana Şifre").performImeAction()
        waitForText("Şifrelerim")
        scenario.onActivity { activity ->
            val state = ViewModelProvider(activity)[AuthViewModel::class.java].uiState.value
            // Equality here needs deriveKeyFromPassword to give the same key for the same text
            // every time.
            assertEquals(SecurityUtil.deriveKeyFromPassword("secret1"), (state as AuthUiState.Authenticated).masterKey)
        }
    }

    @Test
    fun signInErrorsShowInTheCard() {
        // Typing an email alone still fails the blank-field check.
        val email = account("secret1")
        field("Email").performTextInput(email)
        click(hasText("Giriş Yap"))
        waitForText("Email ve şifre boş bırakılamaz")

        field("Şifre").performTextInput("wrong-1")
        click(hasText("Giriş Yap"))
        waitForText("Geçersiz giriş bilgileri. Lütfen email adresinizi ve şifrenizi kontrol edin.")
        // The failed attempt leaves no Firebase user signed in.
        assertNull(FirebaseAuth.getInstance().currentUser)

        // The same failure again: the button clears the card, and the second error shows anew
        advanceClock(5_000) // past the first snackbar, so only the card holds the text
        signIn(email, "wrong-2")
        waitForText("Geçersiz giriş bilgileri. Lütfen email adresinizi ve şifrenizi kontrol edin.")
    }

    @Test
    fun resetDialogChecksTheEmailThenSends() {
        val email = account("secret1")
        field("Email").performTextInput(email)
        click(hasText("Şifremi unuttum"))
        waitForText("Şifre Sıfırlama")
        // The dialog has its own Email field, and hasAnyAncestor(isDialog()) picks it over the one
        // on the screen behind.
        val resetField = compose.onNode(hasText("Email") and hasSetTextAction() and hasAnyAncestor(isDialog()))
        // The dialog opens with the email already typed on the screen.
        resetField.assert(hasText(email))

        resetField.performTextClearance()
        click(hasText("Gönder"))
        waitForText("Email adresi boş olamaz")

        resetField.performTextInput("not-an-email")
        click(hasText("Gönder"))
        waitForText("Geçerli bir email adresi girin")

        resetField.performTextClearance()
        resetField.performTextInput(email)
        click(hasText("Gönder"))
        // Only a valid email closes the dialog and shows the sent message.
        waitForGone("Şifre Sıfırlama")
        waitForText("Şifre sıfırlama bağlantısı email adresinize gönderildi")
    }

    @Test
    fun masterPasswordDialogOnSignInAndSessionRestore() {
        // An account with one entry under master password "anahtar1" and no saved master password
        val email = newEmail()
        // Creating the account signs it in, which provides the currentUser uid that owns the
        // entry.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        // The entry is encrypted under the key derived from anahtar1, giving the account a vault
        // that only that master password opens.
        val encrypted = SecurityUtil.encrypt("gizli", SecurityUtil.deriveKeyFromPassword("anahtar1"))
        runBlocking { PasswordRepository().addPassword(FirebaseAuth.getInstance().currentUser!!.uid, PasswordEntry(title = "Banka", password = encrypted)) }
        FirebaseAuth.getInstance().signOut()

        signIn(email, "secret1")
        waitForText("Ana Şifre Gerekli")
        // Cancelling signs out
        click(hasText("İptal"))
        waitForGone("Ana Şifre Gerekli")
        waitForText("Hoş Geldiniz")
        assertNull(FirebaseAuth.getInstance().currentUser)

        // A wrong master password keeps the dialog open with an error; the right one opens the vault
        signIn(email, "secret1")
        waitForText("Ana Şifre Gerekli")
        field("Ana Şifre").performTextInput("yanlis")
        click(hasText("Onayla"))
        waitForText("Master şifre doğrulanamadı", substring = true)
        waitForText("Ana Şifre Gerekli")
        field("Ana Şifre").performTextClearance()
        field("Ana Şifre").performTextInput("anahtar1")
        click(hasText("Onayla"))
        waitForText("Şifrelerim")
        waitForText("Banka")

        // A new start with the user still signed in: the saved master password opens the vault
        relaunch()
        waitForText("Şifrelerim")
        waitForText("Banka")

        // Without a saved master password the dialog asks for it (creating an account signs it in)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(newEmail(), "secret2")
        relaunch()
        waitForText("Ana Şifre Gerekli")
    }

    // An existing account, signed out again
    private fun account(password: String): String {
        val email = newEmail()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
        FirebaseAuth.getInstance().signOut()
        return email
    }

    private fun signIn(email: String, password: String) {
        // Both fields are cleared first because the screen keeps text from earlier attempts.
        field("Email").performTextClearance()
        field("Email").performTextInput(email)
        field("Şifre").performTextClearance()
        field("Şifre").performTextInput(password)
        click(hasText("Giriş Yap"))
    }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun click(matcher: SemanticsMatcher) {
        // Looks up the node without waiting for idle first, then moves the clock 50 ms so the
        // click's effects start.
        compose.onNode(matcher and hasClickAction()).performClick()
        advanceClock(50)
    }
}
