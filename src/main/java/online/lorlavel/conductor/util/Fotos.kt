package online.lorlavel.conductor.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.max

/**
 * Archivos de fotos en caché y preparación para subirlas: se achican a un lado máximo de
 * 1600 px, se giran según el EXIF y se guardan como JPEG 85.
 */
object Fotos {

    fun nuevoArchivo(ctx: Context, tipo: String): File {
        val dir = File(ctx.cacheDir, "fotos").apply { mkdirs() }
        return File(dir, "$tipo-${System.currentTimeMillis()}.jpg")
    }

    fun uri(ctx: Context, f: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)

    /** Devuelve un archivo nuevo ya escalado, girado y comprimido, listo para subir. */
    fun prepararParaSubir(original: File): File {
        // 1. Leer solo las dimensiones y decodificar con submuestreo
        val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(original.path, opciones)
        var muestreo = 1
        val ladoMax = max(opciones.outWidth, opciones.outHeight)
        // Halves the decode until the long side is at most 2 × LADO_MAX, so the matrix does the
        // final scaling. For example, 6000 px gives muestreo 2 (3000 px) and 2000 px gives 1. If
        // the bounds can't be read, the long side is not positive, so the loop never runs and the
        // next decode fails.
        while (ladoMax / muestreo > LADO_MAX * 2) muestreo *= 2
        val bmp = BitmapFactory.decodeFile(original.path,
            BitmapFactory.Options().apply { inSampleSize = muestreo })
            ?: error("No se pudo leer la foto")

        // 2. Acomodarla según la orientación EXIF
        val exif = ExifInterface(original.path)
        // Only pure rotations are handled; mirrored orientations fall to 0° and stay flipped.
        val grados = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }

        // 3. Escalar al lado máximo conservando proporción + rotar
        val escala = LADO_MAX.toFloat() / max(bmp.width, bmp.height)
        val matriz = Matrix()
        // Only shrinks; photos already within 1600 px keep their size.
        if (escala < 1f) matriz.postScale(escala, escala)
        if (grados != 0f) matriz.postRotate(grados)
        // With a rotation, createBitmap shifts the rotated bounds back to the origin, so no
        // translate step is needed.
        val listo = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matriz, true)

        // The original is left untouched; the result sits beside it with a "subir-" prefix.
        val salida = File(original.parentFile, "subir-" + original.name)
        salida.outputStream().use {
            listo.compress(Bitmap.CompressFormat.JPEG, 85, it)
        }
        // createBitmap can return the source itself when the matrix is identity, and recycling it
        // then would ruin the output.
        if (listo !== bmp) bmp.recycle()
        return salida
    }

    private const val LADO_MAX = 1600
}
