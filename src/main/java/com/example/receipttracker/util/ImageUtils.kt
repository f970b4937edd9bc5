/*
 * Prepares a picked image for upload by shrinking it and re-encoding it.
 */
package com.example.receipttracker.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageUtils {
    private const val MAX_SIDE = 1600

    /** Re-encodes the image at [uri] as a JPEG file in the cache, at most MAX_SIDE pixels a side. */
    fun compress(ctx: Context, uri: Uri): File {
        val original = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Cannot read the image")
        // The longer side sets the scale, and minOf caps it at 1, so small images are never
        // enlarged; 4000 by 3000 gives 0.4 and so 1600 by 1200.
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(original.width, original.height))
        val bitmap = Bitmap.createScaledBitmap(
            original, (original.width * scale).toInt(), (original.height * scale).toInt(), true
        )
        // The millisecond time in the name gives each call its own file.
        val file = File(ctx.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
        // Written as a JPEG at quality 85 of 100.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        return file
    }
}
