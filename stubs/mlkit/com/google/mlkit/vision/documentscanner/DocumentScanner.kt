/*
 * Stand-in for ML Kit's document scanner (com.google.mlkit.vision.documentscanner), which is not served
 * and whose scanner screen belongs to the device: the members CaptureFragment calls. The start intent
 * lets the user pick an image, and the picked image comes back as the one scanned page.
 */
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor() {
    /** The picker has one mode and one format: these choices are taken and not used. */
    class Builder {
        fun setScannerMode(mode: Int) = this
        fun setResultFormats(vararg formats: Int) = this
        fun setGalleryImportAllowed(allowed: Boolean) = this
        fun build() = GmsDocumentScannerOptions()
    }

    companion object {
        const val SCANNER_MODE_FULL = 1
        const val RESULT_FORMAT_JPEG = 101
    }
}

class GmsDocumentScanner internal constructor() {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        // Always an already-completed, successful task, where ML Kit's task can complete later or
        // fail.
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, pick, PendingIntent.FLAG_IMMUTABLE).intentSender)
    }
}

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner()
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>) {
    class Page(val imageUri: Uri)

    companion object {
        /** The picked image as the only page, or null when nothing was picked. */
        fun fromActivityResultIntent(intent: Intent?) = intent?.data?.let { GmsDocumentScanningResult(listOf(Page(it))) }
    }
}
