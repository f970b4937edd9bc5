/* Stand-in for ML Kit's InputImage (see text/TextRecognition.kt): the image's bytes, read from its URI. */
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bytes: ByteArray) {
    companion object {
        /**
         * Keeps the file's bytes undecoded, whereas ML Kit decodes the file into a bitmap here.
         */
        fun fromFilePath(ctx: Context, uri: Uri) =
            InputImage(ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Cannot open $uri"))
    }
}
