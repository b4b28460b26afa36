/*
 * Exercises the add and edit password screens on the app started by AppTest, finding fields by
 * label and reading their shown text through Compose semantics. Each test signs up, drives a
 * screen, then reads the signed-in user's entries straight from PasswordRepository. It decrypts
 * their passwords with a key derived from the master password given at sign-up, so each test
 * checks both what the screen shows and what was stored. Toasts are read through Robolectric's
 * ShadowToast.
 */
package com.velnoto.fortikey.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseAuth
import com.velnoto.fortikey.AppTest
import com.velnoto.fortikey.model.PasswordEntry
import com.velnoto.fortikey.repository.PasswordRepository
import com.velnoto.fortikey.util.SecurityUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PasswordEditScreenTest : AppTest() {

    /**
     * Requiring EditableText limits the match to text fields, so a title or button with the same
     * text as the label is not picked.
     */
    private fun field(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))

    /**
     * Reads the store directly under runBlocking for the signed-in user; the !! throws if no one
     * is signed in.
     */
    private fun stored(): List<PasswordEntry> =
        runBlocking { PasswordRepository().getPasswords(FirebaseAuth.getInstance().currentUser!!.uid) }

    /**
     * Derives the key from the given master password on each call, so an assertion on the result
     * passes only if the entry was encrypted under that master's key.
     */
    private fun decrypt(cipherText: String, master: String) =
        SecurityUtil.decrypt(cipherText, SecurityUtil.deriveKeyFromPassword(master))

    private fun openAddScreen() {
        compose.onNodeWithContentDescription("Şifre Ekle").performClick()
        waitForText("Yeni Şifre")
    }

    /**
     * Reads the field's current EditableText value, which is what the field displays: for a masked
     * password field this is bullets, not the password.
     */
    private fun textOf(label: String) = field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    private fun generated() = textOf("Oluşturulan şifre")

    @Test
    fun addedEntryShowsOnListWithItsPasswordStoredEncrypted() {
        signUp(newEmail(), "secret1", masterPassword = "master-1")
        addEntry("Banka", "ali", "Plain-Pass1", "şube notu")
        compose.onNodeWithText("ali").assertExists()

        // single() also fails if the save stored zero or several entries.
        val entry = stored().single()
        assertEquals(listOf("Banka", "ali", "şube notu"), listOf(entry.title, entry.username, entry.notes))
        assertNotEquals("Plain-Pass1", entry.password)
        assertEquals("Plain-Pass1", decrypt(entry.password, "master-1"))
    }

    @Test
    fun savingWithoutTitleOrPasswordWarnsAndStoresNothing() {
        signUp(newEmail(), "secret1")
        openAddScreen()
        // A blank title counts as missing
        field("Başlık").performTextInput("   ")
        field("Şifre").performTextInput("only-pass")
        // performScrollTo first, since the save button can sit below the visible part of the form.
        compose.onNodeWithText("Kaydet").performScrollTo().performClick()
        assertEquals("Lütfen gerekli alanları doldurun", ShadowToast.getTextOfLatestToast())

        // Clearing the recorded toasts makes the next assertion read a toast from the second save,
        // not the one left from the first.
        ShadowToast.reset()
        field("Başlık").performTextClearance()
        field("Başlık").performTextInput("Başlıklı")
        field("Şifre").performTextClearance()
        compose.onNodeWithText("Kaydet").performScrollTo().performClick()
        assertEquals("Lütfen gerekli alanları doldurun", ShadowToast.getTextOfLatestToast())

        // Both failed saves leave the add screen open.
        compose.onNodeWithText("Yeni Şifre").assertExists()
        assertEquals(emptyList<PasswordEntry>(), stored())
    }

    @Test
    fun generatorHonoursLengthAndCharacterSetsAndFillsThePasswordField() {
        signUp(newEmail(), "secret1", masterPassword = "master-3")
        openAddScreen()
        compose.onNodeWithContentDescription("Şifre Oluştur").performClick()
        waitForText("Şifre Oluşturucu")

        // The length slider is found by its SetProgress action and set to 20 directly instead of
        // being dragged.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        waitForText("Uzunluk: 20")
        // Toggles in order: lower, upper, digits, special; leave digits only
        val toggles = compose.onAllNodes(isToggleable())
        // Switching off lower, upper and special leaves only digits on; this assumes all four
        // start on.
        listOf(0, 1, 3).forEach { toggles[it].performScrollTo().performClick() }
        compose.waitForIdle()
        // The generated text is the assertion message, so a failure shows it.
        assertTrue(generated(), Regex("[0-9]{20}").matches(generated()))

        // Special characters only
        listOf(2, 3).forEach { toggles[it].performScrollTo().performClick() }
        // Index 2 (digits) went off and 3 (special) back on, so all 20 characters must come from
        // the special set below.
        compose.waitForIdle()
        val chosen = generated()
        assertTrue(chosen, chosen.length == 20 && chosen.all { it in "!@#$%^&*()_-+=<>?/" })

        // Using the password closes the generator and fills the password field, so only the title
        // is typed before saving.
        compose.onNodeWithText("Bu şifreyi kullan").performScrollTo().performClick()
        waitForGone("Şifre Oluşturucu")
        field("Başlık").performTextInput("Üretilen")
        compose.onNodeWithText("Kaydet").performScrollTo().performClick()
        waitForText("Şifrelerim")
        waitForText("Üretilen")
        // The stored password is the very one the generator showed, under master-3's key.
        assertEquals(chosen, decrypt(stored().single().password, "master-3"))
    }

    @Test
    fun editingChangesTitleAndPasswordInStoreDetailAndList() {
        signUp(newEmail(), "secret1", masterPassword = "master-4")
        // Notes with quotes check that such text comes back unchanged in the edit form.
        addEntry("Eski Başlık", "veli", "old-pass-1", "kod \"A-1\"")
        compose.onNodeWithText("Eski Başlık").performClick()
        waitForText("Şifre Detayı")
        compose.onNodeWithContentDescription("Düzenle").performClick()
        waitForText("Şifreyi Düzenle")
        assertEquals(listOf("Eski Başlık", "veli", "kod \"A-1\""), listOf(textOf("Başlık"), textOf("Kullanıcı Adı"), textOf("Notlar")))
        // The field is masked: the decrypted old password shows as one bullet per character
        assertEquals("\u2022".repeat("old-pass-1".length), textOf("Şifre"))
        // until its eye button shows it
        compose.onNodeWithContentDescription("Şifreyi Göster").performClick()
        assertEquals("old-pass-1", textOf("Şifre"))

        field("Başlık").performTextClearance()
        field("Başlık").performTextInput("Yeni Başlık")
        field("Şifre").performTextClearance()
        field("Şifre").performTextInput("new-pass-2")
        // The edit form's button reads Güncelle where the add form's reads Kaydet.
        compose.onNodeWithText("Güncelle").performScrollTo().performClick()
        // After updating, the app returns to the detail screen rather than the list.
        waitForGone("Şifreyi Düzenle")
        waitForText("Şifre Detayı")
        waitForText("Yeni Başlık")
        compose.onNodeWithContentDescription("Şifreyi Göster").performClick()
        waitForText("new-pass-2")

        // single() shows the edit replaced the entry instead of adding a second one.
        val entry = stored().single()
        assertEquals("Yeni Başlık", entry.title)
        assertEquals("new-pass-2", decrypt(entry.password, "master-4"))

        compose.onNodeWithContentDescription("Geri").performClick()
        waitForText("Şifrelerim")
        waitForText("Yeni Başlık")
        compose.onNodeWithText("Eski Başlık").assertDoesNotExist()
    }
}
