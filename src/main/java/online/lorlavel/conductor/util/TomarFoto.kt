package online.lorlavel.conductor.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts

/**
 * La cámara guarda la foto en el Uri dado; cuando [frontal] responde true se pide la cámara delantera (selfie).
 */
class TomarFoto(private val frontal: () -> Boolean) : ActivityResultContracts.TakePicture() {
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input).apply {
            // The extras camera apps read for the front camera; 1 is CAMERA_FACING_FRONT.
            if (frontal()) {
                putExtra("android.intent.extras.CAMERA_FACING", 1)
                putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
            }
        }
}
