package com.example.receipttracker.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.receipttracker.api.ApiClient
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object EmailSender {
    data class PreparedEmail(
        val token: String,
        val files: List<File>,
        val expenseCount: Int,
        val reimbursementCount: Int,
        val ids: List<Long>
    )

    /**
     * Generates PDFs for the given ids, downloads them to app cache,
     * and returns a PreparedEmail ready for compose.
     */
    suspend fun prepare(ctx: Context, ids: List<Long>): PreparedEmail {
        val resp = ApiClient.service.generatePdfs(mapOf("ids" to ids))
        if (!resp.success || resp.data == null) throw IllegalStateException(resp.error ?: "PDF generation failed")
        val gen = resp.data

        val cacheDir = File(ctx.cacheDir, "pdfs")
        // Clear old PDFs
        cacheDir.listFiles()?.forEach { it.delete() }
        cacheDir.mkdirs()

        val files = mutableListOf<File>()
        /**
         * Either PDF may be absent, so the list may be empty.
         */
        gen.expense_filename?.let { fn ->
            files.add(downloadPdf(ctx, gen.token, fn, cacheDir))
        }
        gen.reimbursement_filename?.let { fn ->
            files.add(downloadPdf(ctx, gen.token, fn, cacheDir))
        }

        return PreparedEmail(gen.token, files, gen.expense_count, gen.reimbursement_count, gen.ids)
    }

    /** Downloads one generated PDF into [outDir] and returns the written file. */
    private suspend fun downloadPdf(ctx: Context, token: String, name: String, outDir: File): File {
        val file = File(outDir, name)
        val basePath = outDir.canonicalPath + File.separator
        // Rejects names that resolve outside the cache folder, such as "../x.pdf". The trailing
        // separator stops a sibling folder like "pdfs2" from passing the prefix check.
        if (!file.canonicalPath.startsWith(basePath)) {
            throw IllegalStateException("Invalid PDF filename: $name")
        }
        val body = ApiClient.service.downloadPdf(token, name)
        // The blocking stream copy runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            body.byteStream().use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
        }
        return file
    }

    /**
     * Builds a send intent aimed at the Gmail app with the given recipient, subject,
     * body and file attachments. Falls back to the plain send intent if the Gmail
     * app isn't installed.
     */
    fun createGmailIntent(ctx: Context, recipient: String, subject: String, body: String, attachments: List<File>): Intent {
        // getUriForFile throws if the file lies outside the paths configured for this authority.
        val authority = "${ctx.packageName}.fileprovider"
        val uris = ArrayList(attachments.map { FileProvider.getUriForFile(ctx, authority, it) })

        val base = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            // Lets the receiving app read the content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The copy keeps the extras and flags of base, including attachments.
        val gmail = Intent(base).apply { setPackage("com.google.android.gm") }
        // If Gmail isn't installed, fall back to the unrestricted send intent.
        val installed = runCatching { ctx.packageManager.getPackageInfo("com.google.android.gm", 0); true }.getOrDefault(false)
        return if (installed) gmail else base
    }
}
