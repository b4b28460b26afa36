/*
 * Signs up a fresh account, adds entries through the UI and checks the detail screen. It covers
 * the masked password, the reveal toggle, copying to the clipboard with a label, and a deletion
 * that reaches both the list and the stored data. clip reads the system clipboard through the
 * activity.
 */
package com.velnoto.fortikey.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.auth.FirebaseAuth
import com.velnoto.fortikey.AppTest
import com.velnoto.fortikey.repository.PasswordRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PasswordDetailScreenTest : AppTest() {

    /**
     * Opens an entry by clicking its title in the list, then waits for the detail heading.
     */
    private fun openDetail(title: String) {
        compose.onNodeWithText(title).performClick()
        waitForText("Şifre Detayı")
    }

    /**
     * Returns the primary clip's label and its first item's text. The !! make a missing clip fail
     * the test at that point.
     */
    private fun clip(): Pair<String, String> {
        var clip = "" to ""
        scenario.onActivity {
            val data = it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            clip = data.description.label.toString() to data.getItemAt(0).text.toString()
        }
        return clip
    }

    @Test
    fun detailShowsEntryMaskedRevealsAndCopies() {
        // Long enough that the stored ciphertext spans several Base64 lines
        val password = "Uzun-Parola-" + "x9".repeat(40)
        signUp(newEmail(), "secret1")
        addEntry("GitHub", "ali@dev", password, "kod deposu")
        openDetail("GitHub")
        // Twelve dots stand for the hidden password, although it has 92 characters (12 plus 40
        // times 2).
        listOf("ali@dev", "kod deposu", "••••••••••••").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        compose.onNodeWithText(password).assertDoesNotExist()

        compose.onNodeWithContentDescription("Şifreyi Göster").performClick()
        compose.onNodeWithText(password).assertIsDisplayed()
        compose.onNodeWithContentDescription("Şifreyi Gizle").assertExists()

        // Screen order decides which button is which: the first copies the username, the second
        // the password.
        val copyButtons = compose.onAllNodesWithContentDescription("Kopyala")
        copyButtons[0].performClick()
        assertEquals("Kullanıcı Adı" to "ali@dev", clip())
        copyButtons[1].performClick()
        // The clip holds the full 92-character plain password, not the text that was stored.
        assertEquals("Parola" to password, clip())
    }

    @Test
    fun deleteRemovesEntryFromListAndStore() {
        signUp(newEmail(), "secret1")
        addEntry("Silinecek", "ali", "p-1")
        addEntry("Kalacak", "veli", "p-2")
        openDetail("Silinecek")
        compose.onNodeWithContentDescription("Sil").performClick()
        waitForText("Kalacak")
        waitForGone("Silinecek")

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // A new PasswordRepository reads the same stored data, so this proves the entry was
        // deleted there and not only dropped from the list.
        assertEquals(listOf("Kalacak"), runBlocking { PasswordRepository().getPasswords(uid) }.map { it.title })
    }
}
