/*
 * Checks that MasterPasswordManager keeps a master password per uid. It must read the password
 * back from the same manager and from a newly built one, report whether one exists, and forget it
 * on delete.
 */
package com.velnoto.fortikey.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velnoto.fortikey.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MasterPasswordManagerTest {

    @Test
    fun savedMasterPasswordIsReadBackAndDeleted() {
        // Runs before the manager is built, so the manager works against what it installs.
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = MasterPasswordManager(context)

        assertTrue(manager.saveMasterPassword("u1", "ana-sifre"))
        assertEquals("ana-sifre", manager.getMasterPassword("u1"))
        // A new manager, as after a restart, reads the same store.
        assertEquals("ana-sifre", MasterPasswordManager(context).getMasterPassword("u1"))
        assertTrue(manager.hasMasterPassword("u1"))
        // A uid with nothing saved reports none.
        assertFalse(manager.hasMasterPassword("u2"))

        manager.deleteMasterPassword("u1")
        assertFalse(manager.hasMasterPassword("u1"))
        assertNull(manager.getMasterPassword("u1"))
    }
}
