/*
 * Stand-in for ML Kit's on-device text recognition, whose model is Android-native code and cannot run
 * on a JVM host: the members CaptureFragment calls, handing the image on to Debian's tesseract-ocr.
 */
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Carries only the whole text, without the blocks, lines and elements of ML Kit's Text.
 */
class Text(val text: String)

class TextRecognizer internal constructor() : Closeable {
    /** Reads the image's text off the main thread, one image at a time; listeners run on the main thread. */
    fun process(image: InputImage): Task<Text> {
        val result = TaskCompletionSource<Text>()
        worker.execute {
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

    /** The recognizers share one worker and hold nothing of their own. */
    override fun close() {}

    private companion object {
        val worker = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    }
}

object TextRecognition {
    /**
     * Ignores the options, where ML Kit uses them to choose the recognizer.
     */
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
