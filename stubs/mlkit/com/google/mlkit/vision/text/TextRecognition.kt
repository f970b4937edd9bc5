/*
 * Stand-in for ML Kit's on-device text recognition, whose model is Android-native code and cannot run
 * on a JVM host: the members CaptureFragment calls, handing the image on to Debian's tesseract-ocr.
 */
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.IOException
import kotlin.concurrent.thread

class Text(val text: String)

class TextRecognizer internal constructor() {
    /** Reads the image's text off the main thread; listeners run on the main thread. */
    fun process(image: InputImage): Task<Text> {
        val result = TaskCompletionSource<Text>()
        thread {
            try {
                val tesseract = ProcessBuilder("tesseract", "stdin", "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                tesseract.outputStream.use { it.write(image.bytes) }
                val text = tesseract.inputStream.bufferedReader().readText()
                if (tesseract.waitFor() != 0) throw IOException("tesseract could not read the image")
                result.setResult(Text(text))
            } catch (e: Exception) {
                result.setException(e)
            }
        }
        return result.task
    }
}

object TextRecognition {
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
