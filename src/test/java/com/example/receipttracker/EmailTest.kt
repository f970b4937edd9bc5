/*
 * Tests the e-mail flow of the receipt list. Receipts are uploaded straight to the local test
 * server and selected in MainActivity, and the email helper fills the recipient dialog and
 * captures the intent the activity starts for a result. The first test checks that intent and the
 * PDF files saved in the cache, then returns a success result and confirms the receipts become
 * sent. The second checks that a blank recipient starts nothing and that an installed mail package
 * gets the intent.
 */
package com.example.receipttracker

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.widget.EditText
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class EmailTest : AppTest() {
    /**
     * A getter, so it follows the cache folder of whichever application the running test has.
     */
    private val pdfs get() = File(app.cacheDir, "pdfs")

    /** E-mails the selected receipts to [recipient]; answers the intent the app starts, if any. */
    private fun email(main: MainActivity, recipient: String): Intent? {
        main.click(R.id.btn_email)
        (ShadowDialog.getLatestDialog().window!!.decorView.find { it is EditText } as EditText).setText(recipient)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        // A blank recipient is expected to start nothing, and waiting for it would only end in
        // idleUntil's timeout; otherwise the start comes after work on other threads.
        if (recipient.isNotBlank()) idleUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        // Unlike peek, this takes the entry off Robolectric's queue; it gives null when nothing
        // was started.
        return shadowOf(main).nextStartedActivityForResult?.intent
    }

    @Test
    fun emailsBothPdfsAndMarksSent() {
        signIn("meg")
        upload("2024-05-01", "company", "Bakery", "3.5")
        upload("2024-05-02", "personal", "Grocer", "12.25")
        val main = openList()
        // Rows run newest first, so row 0 is the personal receipt and row 1 the company one, and
        // both PDFs are expected.
        main.select(0)
        main.select(1)
        val intent = email(main, "boss@example.com")!!

        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals(listOf("boss@example.com"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Receipts — " + SimpleDateFormat("yyyy-MM-dd").format(Date()), intent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Attached receipts:\n• Expense.pdf (1 receipts)\n• Reimbursement.pdf (1 receipts)\n", intent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf("Expense.pdf", "Reimbursement.pdf").map { Uri.parse("content://com.example.receipttracker.fileprovider/pdfs/$it") },
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // With the mail package not installed, the intent names no app.
        assertNull(intent.`package`)
        for ((file, line) in listOf("Expense.pdf" to "Expense: Bakery", "Reimbursement.pdf" to "Reimbursement: Grocer")) {
            Loader.loadPDF(File(pdfs, file)).use { pdf ->
                assertTrue(PDFTextStripper().getText(pdf).contains(line))
                // One image object on the first page: the receipt photo.
                assertEquals(1, pdf.getPage(0).resources.xObjectNames.count())
            }
        }

        // Reports the started activity as finished with RESULT_OK; a confirm dialog about marking
        // the receipts sent is expected next.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("Receipts marked as sent.", toastAfter { pressDialogButton(DialogInterface.BUTTON_POSITIVE) })
        // Both receipts leave the Not sent filter, so the count drops to zero.
        idleUntil { main.header() == "Not sent  •  0" }
        assertEquals(2, runBlocking { ApiClient.service.listReceipts("email_sent", null, null) }.data!!.size)
    }

    @Test
    fun onlyPersonalReceiptsMakeOnePdfForGmail() {
        // Registers the package with Robolectric's package manager, so the app finds it installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gm" })
        signIn("ned")
        upload("2024-05-01", "personal")
        val main = openList()
        main.select(0)
        assertNull(email(main, "  "))

        val intent = email(main, "boss@example.com")!!
        assertEquals("Attached receipts:\n• Reimbursement.pdf (1 receipts)\n", intent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(1, intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        // Only the personal receipt was chosen, so no Expense.pdf is written to the cache folder.
        assertEquals(listOf("Reimbursement.pdf"), pdfs.list()!!.toList())
        assertEquals("com.google.android.gm", intent.`package`)
    }
}
