package com.velnoto.fortikey.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthRepositoryTest {
    private val repository = AuthRepository()

    private fun failureOf(block: suspend () -> Unit): String? =
        runBlocking { runCatching { block() }.exceptionOrNull()?.message }

    @Test
    fun authFailuresReachTheCallerAsTheirTurkishText() {
        val email = "auth${System.nanoTime()}@example.com"
        val user = runBlocking { repository.signUp(email, "secret1") }
        // Sign-up with an email that has an account signs that account in.
        assertEquals(user.uid, runBlocking { repository.signUp(email, "secret1") }.uid)

        assertEquals("Lütfen geçerli bir email adresi girin.",
            failureOf { repository.signUp("not-an-email", "secret1") })
        assertEquals("Şifre en az 6 karakter olmalıdır.",
            failureOf { repository.signUp("new${System.nanoTime()}@example.com", "12345") })
        val invalidLogin = "Geçersiz giriş bilgileri. Lütfen email adresinizi ve şifrenizi kontrol edin."
        assertEquals(invalidLogin, failureOf { repository.signIn(email, "wrong-pass") })
        assertEquals(invalidLogin, failureOf { repository.reauthenticate(email, "wrong-pass") })
        assertEquals("Bu email adresi kayıtlı değil. Lütfen önce kayıt olun.",
            failureOf { repository.sendPasswordResetEmail("nobody${System.nanoTime()}@example.com") })

        // Without a session the repository's own message is unrecognised and becomes the generic text.
        repository.signOut()
        assertEquals("Bir hata oluştu: Lütfen daha sonra tekrar deneyin.",
            failureOf { repository.reauthenticate(email, "secret1") })
    }
}
