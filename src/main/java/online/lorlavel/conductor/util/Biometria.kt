package online.lorlavel.conductor.util

import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Desbloqueo con el rostro, la huella o el PIN del teléfono (androidx.biometric). Un error, como
 * cancelar el diálogo, llega a alFallar con su texto.
 */
object Biometria {
    fun pedir(actividad: FragmentActivity, alAcertar: () -> Unit, alFallar: (String) -> Unit) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = alAcertar()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = alFallar(errString.toString())
        }
        BiometricPrompt(actividad, ContextCompat.getMainExecutor(actividad), callback).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Desbloquear")
                .setSubtitle("Entra con tu rostro, huella o el PIN de tu teléfono.")
                .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
                .build()
        )
    }
}
