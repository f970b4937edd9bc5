/*
 * Exercises the receipt list in MainActivity against the local server: the fields each row shows,
 * selection and the action buttons, pull-to-refresh, the filter dialog, the thumbnail viewer,
 * editing and deleting. Each test signs in a fresh user and seeds receipts through the API client,
 * then works the real views and dialogs. It waits with idleUntil whenever an answer must come back
 * from another thread. Headers, rows and toasts are compared as exact text, so the assertions pin
 * the wording and formatting the screen produces.
 */
package com.example.receipttracker

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

class ListTest : AppTest() {
    /**
     * A getter, so it always gives the dialog shown most recently.
     */
    private val dialogView get() = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Reads one field of a laid-out row; the row must be a child of the RecyclerView, which
     * listLoaded waits for.
     */
    private fun MainActivity.rowText(row: Int, id: Int) = rows().getChildAt(row).findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsOwnReceiptsWithSelectionAndRefresh() {
        // A receipt of another account, which must not appear in this user's list.
        signIn("other")
        upload("2024-05-09", vendor = "Elsewhere")
        signIn("hal")
        upload("2024-05-01", "company", "Bakery", "3.5")
        upload("2024-05-02", "personal", "Grocer", "12.25")
        val main = openList()
        // Only the signed-in user's two receipts count; the other account's receipt is left out.
        assertEquals("Not sent  •  2", main.header())
        assertEquals(View.GONE, main.findViewById<View>(R.id.empty).visibility)
        // Row 0 is the later purchase, since rows run newest first; the noon upload time shows as
        // 12:00 PM and the amount with two decimals.
        assertEquals(listOf("2024 May 02 12:00 PM", "Grocer", "Personal card", "12.25 EUR", "Not sent"),
            listOf(R.id.tv_date, R.id.tv_vendor, R.id.tv_payment, R.id.tv_amount, R.id.tv_status).map { main.rowText(0, it) })
        assertEquals("Company card", main.rowText(1, R.id.tv_payment))

        val buttons = listOf(R.id.btn_email, R.id.btn_delete, R.id.btn_edit).map { main.findViewById<Button>(it) }
        // Nothing is selected, so every action is off.
        assertEquals(listOf(false, false, false), buttons.map { it.isEnabled })
        main.select(0)
        assertEquals(listOf(true, true, true), buttons.map { it.isEnabled })
        main.select(1)
        // Email and delete work on any number of rows, edit on exactly one.
        assertEquals(listOf(true, true, false), buttons.map { it.isEnabled })
        assertEquals("2 selected", main.findViewById<TextView>(R.id.tv_selected).text)

        // This upload happens behind the screen's back, so only a refresh can show it.
        upload("2024-05-03")
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it runs what a pull-down would, without faking the touch gesture.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { main.listLoaded() }
        assertEquals("Not sent  •  3", main.header())
    }

    @Test
    fun filterByStatusAndInclusiveDates() {
        signIn("ida")
        upload("2024-05-01")
        val sent = upload("2024-05-03")
        upload("2024-05-05")
        // Marks only the receipt of 3 May as sent, so the list opens on the two that are not.
        runBlocking { ApiClient.service.markSent(mapOf("ids" to listOf(sent), "status" to "email_sent", "recipient" to "x@y.z")) }
        val main = openList()
        assertEquals("Not sent  •  2", main.header())

        // Opens the filter dialog and sets only what is given: status by spinner position, and
        // from and to as days of May 2024 through their picker buttons. The spinner's parent holds
        // the controls in a fixed order: child 1 is the spinner, 2 the from button, 3 the to
        // button and 4 the button that clears the dates.
        fun filter(status: Int?, from: Int?, to: Int?, clear: Boolean = false, button: Int = DialogInterface.BUTTON_POSITIVE) {
            main.click(R.id.btn_filter)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val stack = dialog.window!!.decorView.find { it is Spinner }!!.parent as ViewGroup
            status?.let { (stack.getChildAt(1) as Spinner).setSelection(it) }
            // Month 4 is May, as DatePickerDialog counts months from 0.
            for ((day, button) in listOf(from to 2, to to 3)) if (day != null) {
                stack.getChildAt(button).performClick()
                (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2024, 4, day)
                pressDialogButton(DialogInterface.BUTTON_POSITIVE)
            }
            if (clear) stack.getChildAt(4).performClick()
            dialog.getButton(button).performClick()
            idle()
            idleUntil { main.listLoaded() }
        }
        // Position 3 is All, and the range is inclusive at both ends, so from 1 to 3 May counts
        // the receipts of the 1st and 3rd, the sent one included.
        filter(3, 1, 3)
        assertEquals("All  (2024-05-01 → 2024-05-03)  •  2", main.header())
        // Cancelled, so neither the Not sent status nor the new end date takes effect.
        filter(0, null, 2, button = DialogInterface.BUTTON_NEGATIVE)
        assertEquals("All  (2024-05-01 → 2024-05-03)  •  2", main.header())
        // Position 1 is Email sent; the earlier dates stay, leaving only the receipt of the 3rd.
        filter(1, null, null)
        assertEquals("Email sent  (2024-05-01 → 2024-05-03)  •  1", main.header())
        // Clearing drops both dates, so all three receipts count.
        filter(3, null, null, clear = true)
        assertEquals("All  •  3", main.header())
        // A device language with digits of its own; the server still gets the date in ASCII digits.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        // From 6 May is later than every receipt, so nothing matches and the empty view shows.
        filter(0, 6, null)
        assertEquals("Not sent  (from 2024-05-06)  •  0", main.header())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty).visibility)
    }

    @Test
    fun leavingWhileTheListLoadsShowsNoError() {
        signIn("ivy")
        val main = launch(MainActivity::class.java)
        // Leaves before the first load has been idled through; a load that lands after the screen
        // is gone is expected to raise no error toast.
        main.leaveBy(R.id.nav_list)
        main.leaveBy(R.id.btn_settings)
        idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thumbnailOpensReceiptImage() {
        signIn("jo")
        upload("2024-05-01")
        val main = openList()
        main.rows().getChildAt(0).findViewById<View>(R.id.thumb).performClick()
        // Waits until the dialog shows a bitmap 40 pixels wide, the width of the uploaded photo.
        idleUntil { ((dialogView.find { it is ImageView && it.drawable is BitmapDrawable } as ImageView?)?.drawable as BitmapDrawable?)?.bitmap?.width == 40 }
    }

    @Test
    fun editSavesChangesAndReloads() {
        signIn("kim")
        upload("2024-05-01", vendor = "Old")
        val main = openList()
        main.select(0)
        main.click(R.id.btn_edit)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Old", dialog.findViewById<EditText>(R.id.et_vendor).text.toString())
        // The uploaded amount 10.0 is shown with two decimals.
        assertEquals("10.00", dialog.findViewById<EditText>(R.id.et_amount).text.toString())

        dialog.findViewById<EditText>(R.id.et_amount).setText("abc")
        // A non-numeric amount is refused with a toast and leaves the dialog open.
        assertEquals("Amount is not a number", toastAfter { pressDialogButton(DialogInterface.BUTTON_POSITIVE) })
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(R.id.et_amount).setText("7.5")
        dialog.findViewById<EditText>(R.id.et_vendor).setText("New")
        dialog.findViewById<View>(R.id.rb_personal).performClick()
        assertEquals("Saved", toastAfter { pressDialogButton(DialogInterface.BUTTON_POSITIVE) })
        assertFalse(dialog.isShowing)
        // single() also checks that editing changed the receipt instead of adding one.
        val stored = runBlocking { ApiClient.service.listReceipts("all", null, null) }.data!!.single()
        assertEquals(listOf("New", 7.5, "personal"), listOf(stored.vendor, stored.amount, stored.paymentMethod))
        // The list is expected to reload by itself after saving.
        idleUntil { main.listLoaded() && main.rowText(0, R.id.tv_vendor) == "New" }
    }

    @Test
    fun deleteAfterConfirmation() {
        signIn("lea")
        upload("2024-05-01")
        upload("2024-05-02")
        val main = openList()
        main.select(0)
        main.select(1)
        main.click(R.id.btn_delete)
        // The toast counts the receipts deleted.
        assertEquals("Deleted 2", toastAfter { pressDialogButton(DialogInterface.BUTTON_POSITIVE) })
        idleUntil { main.header() == "Not sent  •  0" }
        assertEquals(emptyList<Any>(), runBlocking { ApiClient.service.listReceipts("all", null, null) }.data)
    }
}
