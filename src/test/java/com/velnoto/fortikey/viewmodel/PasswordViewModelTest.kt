/*
 * Checks that the view model's encryptPassword and decryptPassword round-trip a password under a
 * key derived from a master password, and that another master's key yields the view model's
 * failure text rather than the password.
 */
package com.velnoto.fortikey.viewmodel

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velnoto.fortikey.repository.PasswordRepository
import com.velnoto.fortikey.util.SecurityUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PasswordViewModelTest {

    @Test
    fun passwordDecryptsOnlyUnderItsOwnKey() {
        // Built with a PasswordRepository, though only its encryption methods are called here.
        val viewModel = PasswordViewModel(PasswordRepository())
        val key = SecurityUtil.deriveKeyFromPassword("ana-1")
        val encrypted = viewModel.encryptPassword("Gizli-123", key)

        assertNotEquals("Gizli-123", encrypted)
        assertEquals("Gizli-123", viewModel.decryptPassword(encrypted, key))
        // A wrong key gives the placeholder instead of throwing
        assertEquals(
            "**Failed to decrypt**",
            viewModel.decryptPassword(encrypted, SecurityUtil.deriveKeyFromPassword("ana-2"))
        )
    }
}
