/*
 * Runs AuthRepository against the Firebase auth available under Robolectric and checks the Turkish
 * text each failure reaches the caller with. It also checks that sign-up with a known email signs
 * that account in. Messages the test backend does not produce are fed straight to the private
 * mapErrorMessage by reflection, so renaming that method breaks this test.
 */
package com.velnoto.fortikey.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthRepositoryTest {
    private val repository = AuthRepository()

    /**
     * Returns the message of whatever the block throws, or null when it succeeds, so assertions
     * compare the user-facing text directly.
     */
    private fun failureOf(block: suspend () -> Unit): String? =
        runBlocking { runCatching { block() }.exceptionOrNull()?.message }

    @Test
    fun authFailuresReachTheCallerAsTheirTurkishText() {
        // nanoTime in the address makes the account new on every run.
        val email = "auth${System.nanoTime()}@example.com"
        val user = runBlocking { repository.signUp(email, "secret1") }
        // Sign-up with an email that has an account signs that account in.
        assertEquals(user.uid, runBlocking { repository.signUp(email, "secret1") }.uid)

        assertEquals("Lütfen geçerli bir email adresi girin.",
            failureOf { repository.signUp("not-an-email", "secret1") })
        assertEquals("Şifre en az 6 karakter olmalıdır.",
            failureOf { repository.signUp("new${System.nanoTime()}@example.com", "12345") })
        val invalidLogin = "Geçersiz giriş bilgileri. Lütfen email adresinizi ve şifrenizi kontrol edin."
        val started = System.nanoTime()
        assertEquals(invalidLogin, failureOf { repository.signIn(email, "wrong-pass") })
        // A wrong password is not tried again (three tries would also wait 1.5 s)
        assertTrue(System.nanoTime() - started < 1_000_000_000L)
        // Sign-up of a known email with a wrong password reports sign-in's own text
        assertEquals(invalidLogin, failureOf { repository.signUp(email, "wrong-pass") })
        assertEquals(invalidLogin, failureOf { repository.reauthenticate(email, "wrong-pass") })
        assertEquals("Bu email adresi kayıtlı değil. Lütfen önce kayıt olun.",
            failureOf { repository.sendPasswordResetEmail("nobody${System.nanoTime()}@example.com") })

        // Without a session the repository's own message is unrecognised and becomes the generic text.
        repository.signOut()
        assertEquals("Bir hata oluştu: Lütfen daha sonra tekrar deneyin.",
            failureOf { repository.reauthenticate(email, "secret1") })

        // The service's texts that the stand-in does not produce; the device-block text wins over the
        // general restriction one, and a wrong password is not taken for a weak one.
        val map = AuthRepository::class.java.getDeclaredMethod("mapErrorMessage", String::class.java)
            .apply { isAccessible = true }
        val restricted = "Çok fazla deneme nedeniyle hesabınız geçici olarak kısıtlandı. " +
            "Lütfen bir süre sonra tekrar deneyin veya şifre sıfırlama işlemi yapın."
        assertEquals("Olağandışı etkinlik nedeniyle bu cihazdan gelen istekleri engelledik. Lütfen daha sonra tekrar deneyin veya şifre sıfırlama işlemi yapın.",
            map.invoke(repository, "We have blocked all requests from this device due to unusual activity. Try again later."))
        assertEquals("Hatalı şifre girdiniz.",
            map.invoke(repository, "The password is invalid or the user does not have a password."))
        // An input that starts with TOO_MANY_ATTEMPTS_TRY_LATER maps to the general restriction
        // text.
        assertEquals(restricted, map.invoke(repository, "TOO_MANY_ATTEMPTS_TRY_LATER: Too many requests"))
        assertEquals("Bu email adresi zaten kullanılıyor. Lütfen giriş yapmayı deneyin.",
            map.invoke(repository, "The email address is already in use by another account."))
        // A null message gives the short generic text, not the longer one that unrecognised
        // messages get.
        assertEquals("Bir hata oluştu", map.invoke(repository, null))
    }
}
