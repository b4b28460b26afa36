/*
 * Keeps the Compose UI behind a screen that unlocks with a strong biometric or the device screen
 * lock, and asks again each time the activity is resumed while locked. onResume calls
 * showBiometricPrompt, which picks one of three paths: the prompt that accepts a biometric or the
 * screen lock, a prompt for the screen lock only, or skipping the check when the device has
 * neither. One callback handles the result of both prompts, and its error codes move the user
 * between them. On success the callback sets authenticationState, which the content reads, and
 * clears appLocked. The lifecycle methods, the back handler and the prompt callback all read and
 * write appLocked, isAuthenticationShowing and isDeviceCredentialShowing.
 * setupBiometricAuthentication must run in onCreate before any prompt is shown, because
 * biometricPrompt and promptInfo are lateinit.
 */
package com.velnoto.fortikey

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.velnoto.fortikey.ui.theme.FortiKeyTheme
import java.util.concurrent.Executor

class MainActivity : FragmentActivity() {
    internal val TAG = "MainActivity"

    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    /**
     * Holds the wall-clock time in milliseconds of the last back press that showed the exit toast.
     * The starting value of 0 means the first press can never fall inside the two-second window.
     */
    private var backPressedTime: Long = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Becomes false only in the success callback, in bypassAuthentication and in
     * recreateActivitySafely. onStop sets it back to true, so the next onResume asks again.
     */
    private var appLocked = true // Uygulama başlangıçta kilitli
    private val BACK_PRESS_INTERVAL = 2000L
    /**
     * The same MutableState object is handed to FortiKeyContent on every setContent call, so
     * writing value from the callbacks recomposes the content that is already shown.
     */
    private val authenticationState = mutableStateOf(false) // Ekranda içerik gösterme durumu
    /**
     * With the flag below, this one names the active prompt. isAuthenticationShowing alone means
     * the biometric-or-screen-lock prompt is showing. Both flags set means the screen-lock-only
     * prompt is showing. Neither set means no prompt.
     */
    private var isAuthenticationShowing = false // Kimlik doğrulama ekranı gösteriliyor mu
    private var isDeviceCredentialShowing = false // Cihaz kimlik doğrulama ekranı gösteriliyor mu

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate started, appLocked: $appLocked")
        
        // Set dark theme before super.onCreate
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // The callback is tied to this activity as its lifecycle owner, so it only receives back
        // presses while the activity is started.
        setupBackPressHandling()

        // Hata yakalama için UncaughtExceptionHandler ekleme
        // Once per process, and holding no activity, so a recreated activity neither chains another
        // handler nor is kept alive by one.
        if (!crashLoggingInstalled) {
            crashLoggingInstalled = true
            // The previous default handler is kept and called after logging, so the platform's
            // normal crash behaviour still runs.
            val originalHandler = Thread.getDefaultUncaughtExceptionHandler()
            // TAG is a member property, so copying it into a local stops the lambda from capturing
            // this activity.
            val tag = TAG
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                Log.e(tag, "Uncaught exception in thread ${thread.name}", throwable)
                originalHandler?.uncaughtException(thread, throwable)
            }
        }

        // Initialize biometric authentication
        setupBiometricAuthentication()
        
        // Set content; the biometric prompt is shown in onResume
        setContent {
            Log.d(TAG, "Setting content")
            // remember only caches the reference to the activity's state object, so a change
            // written outside Compose still reaches this composition.
            val isAuthenticated = remember { authenticationState }
            
            FortiKeyTheme {
                FortiKeyContent(activity = this, authState = isAuthenticated)
            }
        }
        
        Log.d(TAG, "onCreate completed")
    }
    
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume çağrıldı, appLocked: $appLocked")
        
        // true on the first resume and after onStop has locked the app again. After a success or a
        // bypass it is false, so returning from the prompt does not show it again.
        if (appLocked) {
            Log.d(TAG, "Uygulama kilitli, biyometrik doğrulama gösteriliyor")
            // Cleared before the prompt so the content is in its locked state while the prompt is
            // up.
            authenticationState.value = false
            
            showBiometricPrompt()
        }
    }
    
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause çağrıldı, appLocked: $appLocked")
    }
    
    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart çağrıldı, appLocked: $appLocked, isAuthenticationShowing: $isAuthenticationShowing")
    }
    
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop çağrıldı, appLocked: $appLocked, isAuthenticationShowing: $isAuthenticationShowing, isDeviceCredentialShowing: $isDeviceCredentialShowing")
        
        // Lock the app again when it goes to the background after being unlocked
        if (!appLocked) {
            Log.d(TAG, "Uygulama arka plana alındı, kilitleniyor")
            // Locking here and clearing the state means the content is hidden before the user
            // comes back, and onResume will ask again.
            appLocked = true
            authenticationState.value = false
        }
        
        // Don't close app during device credential authentication
        if (isAuthenticationShowing && !isDeviceCredentialShowing) {
            // Leaving while the biometric-or-screen-lock prompt is up ends the activity. Leaving
            // during the screen-lock-only prompt does not, because onStop can run while that
            // prompt is on screen.
            Log.d(TAG, "Kimlik doğrulama ekranında iken uygulama arka plana alındı, uygulama kapatılıyor")
            isAuthenticationShowing = false
            isDeviceCredentialShowing = false
            finish()
        }
    }

    private fun setupBackPressHandling() {
        // Passing true enables the callback at once, so it replaces the default back behaviour in
        // every state below.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Log.d(TAG, "Geri tuşuna basıldı, isAuthenticationShowing: $isAuthenticationShowing, isDeviceCredentialShowing: $isDeviceCredentialShowing")
                
                // Special handling for device credential authentication
                if (isDeviceCredentialShowing) {
                    Log.d(TAG, "Ekran kilidi doğrulama ekranında geri tuşuna basıldı, tekrar parmak izi sorulacak")
                    
                    // Reset authentication state and go back to fingerprint
                    isDeviceCredentialShowing = false
                    // Both flags are cleared before the delayed call, so a second back press
                    // during those 300 ms falls into the double-press branch rather than this one.
                    isAuthenticationShowing = false
                    
                    // Short delay before showing the prompt again, without blocking the main thread
                    handler.postDelayed({ showBiometricPrompt() }, 300)
                    return
                }
                
                // On the biometric-or-screen-lock prompt, one press closes the app with no warning
                // toast.
                if (isAuthenticationShowing) {
                    // Parmak izi doğrulama ekranındayken, uyarı göstermeden uygulamayı kapat
                    Log.d(TAG, "Parmak izi doğrulama ekranında geri tuşuna basıldı, uygulama kapatılıyor")
                    finish()
                } else if (backPressedTime + BACK_PRESS_INTERVAL > System.currentTimeMillis()) {
                    // Reached when the press comes within BACK_PRESS_INTERVAL of the stored time.
                    // For example, a first press at 10000 ms stores 10000, and a press at 11500
                    // closes the app because 12000 > 11500. A press at 12500 instead shows the
                    // toast again and stores 12500.
                    Log.d(TAG, "İkinci geri tuşuna basıldı, uygulama kapatılıyor")
                    finish()
                } else {
                    backPressedTime = System.currentTimeMillis()
                    Toast.makeText(
                        this@MainActivity,
                        "Çıkmak için tekrar basın",
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.d(TAG, "İlk geri tuşuna basıldı, çıkmak için tekrar basın uyarısı gösterildi")
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun setupBiometricAuthentication() {
        // The main executor runs every callback below on the UI thread, which is why they can
        // change the flags and the Compose state directly.
        executor = ContextCompat.getMainExecutor(this)
        // One prompt instance serves both prompt infos, so this callback gets the results of the
        // biometric-or-screen-lock prompt and of the screen-lock-only prompt.
        biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // The error code, and for a user cancel the isDeviceCredentialShowing flag,
                    // decide whether the next step is the screen-lock-only prompt, the
                    // biometric-or-screen-lock prompt again, or nothing.
                    Log.e(TAG, "Biyometrik kimlik doğrulama hatası: $errString, errorCode: $errorCode")
                    
                    // Handle specific error cases
                    when (errorCode) {
                        // Biometric hardware not available - skip to device credential
                        BiometricPrompt.ERROR_NO_BIOMETRICS,
                        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL,
                        BiometricPrompt.ERROR_HW_UNAVAILABLE,
                        BiometricPrompt.ERROR_HW_NOT_PRESENT -> {
                            Log.e(TAG, "Biyometrik özellik kullanılamıyor, ekran kilidi PIN koduna geçiliyor: $errString")
                            // showDeviceCredentialAuthentication sets both flags before it posts
                            // the new prompt, so onStop and back treat the app as being on the
                            // screen-lock-only prompt.
                            showDeviceCredentialAuthentication()
                        }
                        
                        // Device credential cancelled
                        BiometricPrompt.ERROR_CANCELED -> {
                            Log.d(TAG, "Kullanıcı ekran kilidi doğrulamayı iptal etti, tekrar parmak izi doğrulamaya geçiliyor")
                            // showBiometricPrompt clears this flag again too, so clearing it here
                            // only matters until that call has run.
                            isDeviceCredentialShowing = false
                            // Go back to fingerprint authentication instead of closing
                            showBiometricPrompt()
                        }
                        
                        // User negative button - go to device credential
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                            Log.d(TAG, "Kullanıcı parmak izi doğrulamayı iptal etti, ekran kilidi PIN koduna geçiliyor")
                            showDeviceCredentialAuthentication()
                        }
                        
                        // Device lockout - go to device credential
                        BiometricPrompt.ERROR_LOCKOUT,
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                            Log.e(TAG, "Biyometrik doğrulama kilitlendi, ekran kilidi PIN koduna geçiliyor: $errString")
                            showDeviceCredentialAuthentication()
                        }
                        
                        // User cancelled - go to device credential, or from it back to fingerprint
                        BiometricPrompt.ERROR_USER_CANCELED -> {
                            // The flag tells which prompt the user dismissed. Cancelling the
                            // biometric prompt moves to the screen lock, and cancelling the screen
                            // lock returns to the biometric prompt.
                            if (isDeviceCredentialShowing) {
                                Log.d(TAG, "Kullanıcı ekran kilidi doğrulamayı iptal etti, tekrar parmak izi doğrulamaya geçiliyor")
                                // Posted, as the screen-lock prompt is: the dismissal would end it
                                handler.post { showBiometricPrompt() }
                            } else {
                                Log.d(TAG, "Kullanıcı parmak izi doğrulamayı iptal etti, ekran kilidi PIN koduna geçiliyor")
                                showDeviceCredentialAuthentication()
                            }
                        }
                        
                        // Other errors - only reset state, don't close the app
                        else -> {
                            // appLocked stays true but no prompt is showing, so the content stays
                            // locked until the next onResume. With both flags cleared, onStop will
                            // not finish the activity, and back uses the double-press exit.
                            isAuthenticationShowing = false
                            isDeviceCredentialShowing = false
                            Log.d(TAG, "Diğer kimlik doğrulama hatası: isAuthenticationShowing=$isAuthenticationShowing, isDeviceCredentialShowing=$isDeviceCredentialShowing")
                        }
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Log.d(TAG, "Biyometrik kimlik doğrulama başarılı, authenticationType: ${result.authenticationType}")
                    
                    // Reset everything and proceed to app
                    appLocked = false
                    // Both flags are cleared before the state change, so a later onStop only locks
                    // the app again and does not finish it.
                    isAuthenticationShowing = false
                    isDeviceCredentialShowing = false
                    authenticationState.value = true
                    
                    Log.d(TAG, "Kimlik doğrulama başarılı, Activity yeniden başlatılıyor")
                    
                    // The callback already runs on the main executor, so this block runs at once.
                    // A second toast is shown by recreateActivitySafely.
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, "Kimlik doğrulama başarılı", Toast.LENGTH_SHORT).show()
                    }
                    
                    // Re-set the content
                    recreateActivitySafely()
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    // A non-matching read is not final: the prompt stays open for another try, and
                    // no flag or state is changed.
                    Log.e(TAG, "Biyometrik kimlik doğrulama başarısız")
                    // Stay on fingerprint screen, BiometricPrompt will show retry UI
                }
            })

        // No negative button text is set, which androidx.biometric requires once DEVICE_CREDENTIAL
        // is among the allowed authenticators.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("FortiKey'e Erişim")
            .setSubtitle("Uygulamaya erişmek için parmak izinizi kullanın")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()
    }

    private fun showBiometricPrompt() {
        // Set all flags at start
        appLocked = true
        // The flags are set before the availability check. bypassAuthentication clears them again,
        // and showDeviceCredentialAuthentication raises the screen-lock flag.
        isAuthenticationShowing = true
        isDeviceCredentialShowing = false
        
        Log.d(TAG, "showBiometricPrompt çağrıldı, appLocked: $appLocked, isAuthenticationShowing: $isAuthenticationShowing, isDeviceCredentialShowing: $isDeviceCredentialShowing")
        
        // The screen-lock-only result is read once up front, because every failing case of the
        // combined check below falls back on it.
        val biometricManager = BiometricManager.from(this)
        
        // Check device credential availability first
        val canUseDeviceCredential = biometricManager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        
        // Only BIOMETRIC_SUCCESS shows the biometric-or-screen-lock prompt. Every other result
        // does the same thing: the screen-lock-only prompt if a screen lock is available, or
        // skipping the check if it is not.
        when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                Log.d(TAG, "Biyometrik kimlik doğrulama başlatılıyor")
                biometricPrompt.authenticate(promptInfo)
            }

            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                Log.d(TAG, "Biyometrik donanım şu anda kullanılamıyor")
                if (canUseDeviceCredential == BiometricManager.BIOMETRIC_SUCCESS) {
                    Log.d(TAG, "Cihaz kilidi mevcut, ekran kilidi şifresine geçiliyor")
                    showDeviceCredentialAuthentication()
                } else {
                    Log.d(TAG, "Cihazda NE biyometrik NE DE ekran kilidi yok - Uygulamayı direkt aç")
                    bypassAuthentication()
                }
            }

            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                Log.d(TAG, "Bu cihazda biyometrik donanım yok")
                if (canUseDeviceCredential == BiometricManager.BIOMETRIC_SUCCESS) {
                    Log.d(TAG, "Cihaz kilidi mevcut, ekran kilidi şifresine geçiliyor")
                    showDeviceCredentialAuthentication()
                } else {
                    Log.d(TAG, "Cihazda NE biyometrik NE DE ekran kilidi yok - Uygulamayı direkt aç")
                    bypassAuthentication()
                }
            }

            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                Log.d(TAG, "Hiçbir biyometrik kimlik kaydedilmemiş")
                if (canUseDeviceCredential == BiometricManager.BIOMETRIC_SUCCESS) {
                    Log.d(TAG, "Cihaz kilidi mevcut, ekran kilidi şifresine geçiliyor")
                    showDeviceCredentialAuthentication()
                } else {
                    Log.d(TAG, "Cihazda NE biyometrik NE DE ekran kilidi yok - Uygulamayı direkt aç")
                    bypassAuthentication()
                }
            }

            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                Log.e(TAG, "Güvenlik güncellemesi gerekli")
                if (canUseDeviceCredential == BiometricManager.BIOMETRIC_SUCCESS) {
                    Log.d(TAG, "Cihaz kilidi mevcut, ekran kilidi şifresine geçiliyor")
                    showDeviceCredentialAuthentication()
                } else {
                    Log.d(TAG, "Cihazda NE biyometrik NE DE ekran kilidi yok - Uygulamayı direkt aç")
                    bypassAuthentication()
                }
            }

            else -> {
                Log.e(TAG, "Biyometrik kimlik doğrulama kullanılamıyor")
                if (canUseDeviceCredential == BiometricManager.BIOMETRIC_SUCCESS) {
                    Log.d(TAG, "Cihaz kilidi mevcut, ekran kilidi şifresine geçiliyor")
                    showDeviceCredentialAuthentication()
                } else {
                    Log.d(TAG, "Cihazda NE biyometrik NE DE ekran kilidi yok - Uygulamayı direkt aç")
                    bypassAuthentication()
                }
            }
        }
    }
    
    /**
     * Runs on each locked resume of a device with no usable authenticator, because onStop sets
     * appLocked back to true. The toast is therefore shown again on every return.
     */
    private fun bypassAuthentication() {
        Log.d(TAG, "Kimlik doğrulama atlanıyor - cihazda güvenlik yok")
        appLocked = false
        isAuthenticationShowing = false
        isDeviceCredentialShowing = false
        authenticationState.value = true
        
        // Show info message to user
        Toast.makeText(this, "Cihazınızda ekran kilidi veya biyometrik güvenlik bulunmamaktadır", Toast.LENGTH_LONG).show()
    }
    
    /**
     * Only the screen lock is accepted. Its success and its errors come back through the shared
     * callback, where ERROR_USER_CANCELED and ERROR_CANCELED send the user back to the biometric
     * prompt.
     */
    private fun showDeviceCredentialAuthentication() {
        Log.d(TAG, "Cihaz kimlik bilgisiyle doğrulama başlatılıyor")
        
        // Ensure proper flags are set for device credential
        appLocked = true
        isAuthenticationShowing = true
        isDeviceCredentialShowing = true // Mark that we're showing device credential
        
        Log.d(TAG, "showDeviceCredentialAuthentication: appLocked=$appLocked, isAuthenticationShowing=$isAuthenticationShowing, isDeviceCredentialShowing=$isDeviceCredentialShowing")
        
        // The PromptInfo is built again on every call rather than stored like promptInfo.
        val deviceCredentialPrompt = BiometricPrompt.PromptInfo.Builder()
            .setTitle("FortiKey'e Erişim")
            .setSubtitle("Uygulamaya erişmek için cihaz şifrenizi girin")
            .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build()
            
        // Reuses biometricPrompt, so success and errors from this prompt go through the same
        // callback as the biometric one. Posted, because when called from that callback's error
        // branch the prompt being dismissed would otherwise end this new session with it.
        handler.post { biometricPrompt.authenticate(deviceCredentialPrompt) }
    }
    
    /**
     * Re-sets the content after successful authentication
     */
    private fun recreateActivitySafely() {
        // Does not call recreate(). It sets the content again around the same authenticationState
        // object, so the state already set in the success callback carries over.
        Log.d(TAG, "Activity yeniden başlatılıyor...")
        
        // Ensure authentication state is maintained
        authenticationState.value = true
        appLocked = false
        
        try {
            // Called from the success callback on the main thread, so this block runs at once
            // rather than being queued.
            runOnUiThread {
                // Re-set the content
                setContent {
                    val isAuthenticated = remember { authenticationState }
                    
                    FortiKeyTheme {
                        FortiKeyContent(
                            activity = this,
                            authState = isAuthenticated
                        )
                    }
                }
                
                // Show success message
                Toast.makeText(this, "Uygulamaya erişim sağlandı", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // The fallback only sets the unlocked state again. It does not try a second
            // setContent.
            Log.e(TAG, "Activity yeniden oluşturulurken hata: ${e.message}")
            // Fallback: just ensure authentication state
            authenticationState.value = true
            appLocked = false
        }
    }

    /**
     * Companion state belongs to the class, not the instance, so the flag lasts across activity
     * recreation for the life of the process.
     */
    private companion object {
        // Set by the first activity that installs the crash-logging handler
        var crashLoggingInstalled = false
    }
}
