/*
 * Drives the capture screen in Robolectric: a drawn receipt image comes back as the picked photo,
 * text recognition fills the form, and saving uploads the receipt and switches to the list. The
 * tests check what the server then stores, that failed checks upload nothing, that a failed upload
 * keeps the photo, and that leaving during reading or saving shows no toast.
 */
package com.example.receipttracker

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.model.Receipt
import com.example.receipttracker.ui.ListFragment
import com.example.receipttracker.ui.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class CaptureTest : AppTest() {
    @Test
    fun scanFillsFormAndSaveUploads() {
        signIn("fay")
        val main = scanReceipt()
        // Recognition reads the drawn lines: the vendor comes title-cased from the first line, the
        // amount and currency come from the total line, and the note keeps that line.
        assertEquals("12.50", main.findViewById<EditText>(R.id.et_amount).text.toString())
        assertEquals("Acme Food", main.findViewById<EditText>(R.id.et_vendor).text.toString())
        assertEquals("Total 12.50 Eur", main.findViewById<EditText>(R.id.et_note).text.toString())
        assertEquals("EUR", main.findViewById<Spinner>(R.id.spinner_currency).selectedItem)

        // DatePicker months count from zero, so month index 4 is stored as month 05 in
        // purchase_date.
        main.click(R.id.btn_pick_date)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2024, 4, 1)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        main.click(R.id.btn_pick_time)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(9, 30)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        main.click(R.id.rb_personal)
        assertEquals("Saved!", toastAfter { main.click(R.id.btn_save) })
        // A successful save switches the container to the list.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_container) is ListFragment)

        val stored = runBlocking { ApiClient.service.listReceipts("all", null, null) }.data!!.single()
        assertEquals(Receipt(stored.id, "2024-05-01 09:30:00", "personal", 12.5, "EUR", "Acme Food", "Total 12.50 Eur", "not_sent"), stored)
        val image = ApiClient.http.newCall(Request.Builder().url(ApiClient.imageUrl(stored.id)).build()).execute().body!!.bytes()
        // Every JPEG starts with these two bytes, so the stored image is the re-encoded upload,
        // not the PNG that was picked.
        assertEquals(listOf(0xFF, 0xD8), image.take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun saveChecksUploadNothing() {
        signIn("gus")
        val empty = launch(MainActivity::class.java)
        // Without a photo, the checks stop at the first message.
        assertEquals("Please take a photo first", toastAfter { empty.click(R.id.btn_save) })
        val main = scanReceipt()
        assertEquals("Pick a payment method", toastAfter { main.click(R.id.btn_save) })
        main.click(R.id.rb_company)
        main.type(R.id.et_amount, "abc")
        assertEquals("Amount is not a valid number", toastAfter { main.click(R.id.btn_save) })
        // None of the three failed saves reached the server.
        assertEquals(emptyList<Receipt>(), runBlocking { ApiClient.service.listReceipts("all", null, null) }.data)
    }

    @Test
    fun failedSaveKeepsThePhotoForRetry() {
        signIn("oli")
        val main = scanReceipt()
        main.click(R.id.rb_company)
        // Ends the token on the server while the app still holds it, so the upload fails with the
        // server's message.
        runBlocking { ApiClient.service.logout() }
        assertEquals("Failed: Not logged in", toastAfter { main.click(R.id.btn_save) })
        signIn("pat")
        // The photo is still there, so a second save with a new session succeeds without retaking
        // it.
        assertEquals("Saved!", toastAfter { main.click(R.id.btn_save) })
    }

    @Test
    fun leavingWhileTextIsReadOrSavedShowsNothing() {
        signIn("quin")
        // With read false, scanReceipt returns once the preview shows, before the text is read.
        val main = scanReceipt(read = false)
        main.click(R.id.nav_list)
        main.click(R.id.nav_capture)
        // The text-recognition stand-in reads one image at a time, so the first scan's text lands first.
        scanReceipt(main)
        main.click(R.id.rb_company)
        // Pressed directly, and the screen is left before the upload answers.
        main.findViewById<View>(R.id.btn_save).performClick()
        main.leaveBy(R.id.nav_list)
        idleUntil { main.listLoaded() }
        // Neither the late recognition result nor the upload's answer shows a toast once the
        // capture screen is gone.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    /** For the signed-in user, takes a photo of a drawn receipt through the scanner stand-in and waits for text recognition. */
    private fun scanReceipt(main: MainActivity = launch(MainActivity::class.java), read: Boolean = true): MainActivity {
        val bitmap = Bitmap.createBitmap(600, 220, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            val paint = Paint().apply { textSize = 40f; isAntiAlias = true }
            drawText("ACME FOOD", 20f, 80f, paint)
            drawText("TOTAL 12.50 EUR", 20f, 160f, paint)
        }
        val file = File(app.cacheDir, "receipt.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        main.click(R.id.btn_take_photo)
        val scanner = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, scanner.intent.action)
        // The file URI comes back as the picked content.
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Waits for the vendor field when the text should be read, and otherwise only for the
        // preview.
        idleUntil { if (read) main.findViewById<EditText>(R.id.et_vendor).text.isNotEmpty() else main.findViewById<View>(R.id.image_preview).isShown }
        return main
    }
}
