/*
 * Checks the password list screen. Entries added through AppTest's helpers show on the list, and
 * the search field narrows them by title, username or notes. Signing out returns to the auth
 * screen and drops the user's saved master password.
 */
package com.velnoto.fortikey.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.velnoto.fortikey.AppTest
import com.velnoto.fortikey.util.MasterPasswordManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PasswordListScreenTest : AppTest() {

    /**
     * hasSetTextAction restricts the match to an editable field carrying the label, here the
     * search box.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun listShowsEntriesAndSearchNarrowsByTitleUsernameOrNotes() {
        signUp(newEmail(), "secret1")
        // A new account starts with the empty-list message.
        waitForText("Henüz kayıtlı şifre yok")
        addEntry("GitHub", "ali@dev", "p-1", "kod deposu")
        addEntry("Banka", "veli", "p-2", "maaş hesabı")
        addEntry("Posta", "ayse", "p-3")
        listOf("GitHub", "ali@dev", "Banka", "veli", "Posta", "ayse").forEach {
            compose.onNodeWithText(it).assertIsDisplayed()
        }

        val titles = listOf("GitHub", "Banka", "Posta")
        // performTextReplacement swaps the whole query, so each search starts from an empty field;
        // titles not listed in shown must be absent from the tree, not just hidden.
        fun search(query: String, vararg shown: String) {
            field("Ara").performTextReplacement(query)
            titles.forEach {
                if (it in shown) compose.onNodeWithText(it).assertIsDisplayed()
                else compose.onNodeWithText(it).assertDoesNotExist()
            }
        }
        search("git", "GitHub")           // title, any case
        search("VEL", "Banka")            // username
        search("deposu", "GitHub")        // notes
        // An empty query shows all three again.
        search("", *titles.toTypedArray())
    }

    @Test
    fun signOutReturnsToAuthAndRemovesSavedMasterPassword() {
        signUp(newEmail(), "secret1", masterPassword = "ana-1")
        // As a sign-in through the master password dialog would have saved it
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val masterPasswords = MasterPasswordManager(ApplicationProvider.getApplicationContext())
        assertTrue(masterPasswords.saveMasterPassword(uid, "ana-1"))

        compose.onNodeWithContentDescription("Çıkış Yap").performClick()
        waitForText("Hoş Geldiniz")
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Signing out must remove the master password saved for that uid.
        assertFalse(masterPasswords.hasMasterPassword(uid))
    }
}
