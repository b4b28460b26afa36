/*
 * Walks PasswordRepository through add, get, update, list and delete for one user id. It also
 * checks that deleteAllPasswords leaves another user's entries in place. Ids carry nanoTime so
 * separate runs never see each other's data. The password field is stored and read back exactly as
 * given.
 */
package com.velnoto.fortikey.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velnoto.fortikey.model.PasswordEntry
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PasswordRepositoryTest {
    private val repository = PasswordRepository()
    private val key = SecretKeySpec(ByteArray(32), "AES")

    @Test
    fun entryIsAddedReadUpdatedListedAndDeleted() = runBlocking<Unit> {
        val userId = "user${System.nanoTime()}"
        val otherUserId = "$userId-other"

        // addPassword returns the new entry's id, getPassword takes that id back, and the stored
        // entry carries it.
        val id = repository.addPassword(userId, PasswordEntry(title = "Mail", username = "ali", password = "ENC:abc", notes = "not"), key)
        val stored = repository.getPassword(userId, id)!!
        assertEquals(listOf(id, "Mail", "ali", "ENC:abc", "not"),
            listOf(stored.id, stored.title, stored.username, stored.password, stored.notes))

        // copy keeps the id, so the update replaces the same entry instead of adding one.
        repository.updatePassword(userId, stored.copy(title = "Mail 2"))
        assertEquals("Mail 2", repository.getPassword(userId, id)!!.title)

        val secondId = repository.addPassword(userId, PasswordEntry(title = "Banka"), key)
        // Compared as sets because the listing order is not part of what is checked.
        assertEquals(setOf("Mail 2", "Banka"), repository.getPasswords(userId).map { it.title }.toSet())

        repository.deletePassword(userId, id)
        assertNull(repository.getPassword(userId, id))
        assertEquals(listOf(secondId), repository.getPasswords(userId).map { it.id })

        // deleteAllPasswords empties this user's collection only.
        repository.addPassword(userId, PasswordEntry(title = "Oyun"), key)
        repository.addPassword(otherUserId, PasswordEntry(title = "Başka"), key)
        repository.deleteAllPasswords(userId)
        assertTrue(repository.getPasswords(userId).isEmpty())
        assertEquals(listOf("Başka"), repository.getPasswords(otherUserId).map { it.title })
    }
}
