/*
 * Builds a form dialog filled from one Receipt, lets the user change it, and sends every field to
 * the server as one update. A single Calendar holds the working date and time: the date and time
 * pickers write to it, and both the label and the Save handler read it. The Save click is attached
 * in the show listener, so failed checks and server errors leave the dialog open. The request runs
 * in the host fragment's view lifecycle scope, and onSaved runs only after the server reports
 * success.
 */
package com.example.receipttracker.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import coil.request.ImageRequest
import com.example.receipttracker.R
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.api.CoilFactory
import com.example.receipttracker.databinding.DialogEditReceiptBinding
import com.example.receipttracker.model.Receipt
import com.example.receipttracker.util.CurrencyUtils
import com.example.receipttracker.util.DateUtils
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Modal for viewing/editing one receipt.
 *
 * @param receipt full Receipt object — we use its fields as the initial
 *   values shown in the form.
 * @param onSaved callback fired after the server confirms the edit.
 */
object EditReceiptDialog {

    /**
     * host needs a context and a live view, since requireContext and, on Save, viewLifecycleOwner
     * throw otherwise.
     */
    fun show(host: Fragment, receipt: Receipt, onSaved: () -> Unit) {
        val ctx = host.requireContext()
        val b = DialogEditReceiptBinding.inflate(host.layoutInflater)

        // Working calendar — starts at the receipt's existing datetime,
        // updated as the user picks a new date or time.
        val cal = DateUtils.fullToCalendar(receipt.purchaseDate)

        // Receipt image
        CoilFactory.get(ctx).enqueue(
            ImageRequest.Builder(ctx)
                .data(ApiClient.imageUrl(receipt.id))
                .placeholder(R.drawable.ic_receipt_placeholder)
                .error(R.drawable.ic_receipt_placeholder)
                .target(b.ivReceipt)
                .build()
        )

        // Payment
        if (receipt.paymentMethod == "company") b.rbCompany.isChecked = true
        else b.rbPersonal.isChecked = true

        // Currency spinner
        val currencies = CurrencyUtils.SUPPORTED
        b.spinnerCurrency.setAdapter(
            ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, currencies)
        )
        b.spinnerCurrency.setSelection(CurrencyUtils.indexOfSafe(receipt.currency))

        // Status spinner. Map displayed labels to API tokens.
        val statusLabels = listOf("Not sent", "Email sent", "Email failed")
        // This list must keep the same order and length as statusLabels, because one spinner
        // position indexes both lists.
        val statusCodes  = listOf("not_sent", "email_sent", "email_failed")
        b.spinnerStatus.setAdapter(
            ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, statusLabels)
        )
        // indexOf gives -1 for a null or unknown status, so it falls back to position 0 ("Not
        // sent"); for example "archived" gives -1, then 0.
        b.spinnerStatus.setSelection(statusCodes.indexOf(receipt.status).coerceAtLeast(0))

        // Numeric fields
        b.etAmount.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // Locale.US keeps a dot as the decimal separator so Save can parse the text back; 12.5
        // shows as "12.50", and a null amount leaves the field empty.
        b.etAmount.setText(receipt.amount?.let { "%.2f".format(Locale.US, it) } ?: "")

        b.etVendor.setText(receipt.vendor ?: "")
        b.etNote.setText(receipt.note ?: "")

        // Date/time display + picker wiring.
        fun refreshDateTime() { b.tvDateTime.text = DateUtils.calendarToFull(cal) }
        refreshDateTime()

        b.btnPickDate.setOnClickListener {
            DatePickerDialog(
                ctx,
                { _, year, month, day ->
                    cal.set(Calendar.YEAR, year)
                    // DatePickerDialog and Calendar both count months from zero, so month passes
                    // through unchanged.
                    cal.set(Calendar.MONTH, month)
                    cal.set(Calendar.DAY_OF_MONTH, day)
                    refreshDateTime()
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
        b.btnPickTime.setOnClickListener {
            // The picker opens at the working time in 24-hour mode, and picking a time leaves the
            // date as it is.
            TimePickerDialog(
                ctx,
                { _, hour, minute ->
                    cal.set(Calendar.HOUR_OF_DAY, hour)
                    cal.set(Calendar.MINUTE, minute)
                    // Seconds are reset so the stored time matches the minute picked.
                    cal.set(Calendar.SECOND, 0)
                    refreshDateTime()
                },
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                true
            ).show()
        }

        // Build the dialog without an automatic dismiss-on-positive — we
        // override the click below so we can validate and keep the dialog
        // open on errors.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("Edit receipt #${receipt.id}")
            .setView(b.root)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val payment   = if (b.rbCompany.isChecked) "company" else "personal"
                val amountStr = b.etAmount.text.toString().trim()
                // An empty field means the amount is cleared and sent as null, while text that is
                // not a number (such as "abc" or "1,5") is rejected below and the dialog stays
                // open.
                val amount    = if (amountStr.isEmpty()) null else amountStr.toDoubleOrNull()
                if (amountStr.isNotEmpty() && amount == null) {
                    Toast.makeText(ctx, "Amount is not a number", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val currency  = b.spinnerCurrency.selectedItem.toString()
                val statusIdx = b.spinnerStatus.selectedItemPosition
                val statusCode = statusCodes[statusIdx]
                val vendor    = b.etVendor.text.toString().trim()
                val note      = b.etNote.text.toString().trim()
                val purchaseDate = DateUtils.calendarToFull(cal)

                // Build the request body as a map. Keys are always present;
                // an empty amount is sent as null.
                val body = mutableMapOf<String, Any?>(
                    "id"             to receipt.id,
                    "payment_method" to payment,
                    "purchase_date"  to purchaseDate,
                    "amount"         to amount,
                    "currency"       to currency,
                    "vendor"         to vendor,
                    "note"           to note,
                    "status"         to statusCode
                )

                // The spinner appears before the request, and the finally block hides it after
                // success, a failure reply or an exception.
                b.progress.visibility = View.VISIBLE
                // The coroutine is cancelled if the host's view is destroyed while the request is
                // running.
                host.viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val resp = ApiClient.service.updateReceipt(body)
                        if (resp.success) {
                            Toast.makeText(ctx, "Saved", Toast.LENGTH_SHORT).show()
                            // The dialog is dismissed before onSaved, so the callback runs with
                            // the dialog already gone.
                            dialog.dismiss()
                            onSaved()
                        } else {
                            // The server answered but did not confirm, so the dialog stays open
                            // and the user can retry.
                            Toast.makeText(ctx, "Failed: ${resp.error}", Toast.LENGTH_LONG).show()
                        }
                    } catch (t: Throwable) {
                        // Cancellation is rethrown so the coroutine ends as cancelled instead of
                        // showing an error toast.
                        if (t is CancellationException) throw t
                        Toast.makeText(ctx, "Error: ${t.message}", Toast.LENGTH_LONG).show()
                    } finally {
                        b.progress.visibility = View.GONE
                    }
                }
            }
        }
        // show() must come before the findViewById calls below, because the dialog's panels exist
        // only once it has been shown.
        dialog.show()

        // Style the alert dialog panels.
        val topPanel = dialog.findViewById<View>(androidx.appcompat.R.id.topPanel)
        // findViewById can return null if the dialog layout lacks this id, so each style call uses
        // ?. and is skipped in that case.
        topPanel?.setBackgroundColor(Color.parseColor("#181C25"))
        topPanel?.alpha = 0.75f
        val buttonPanel = dialog.findViewById<View>(androidx.appcompat.R.id.buttonPanel)
        buttonPanel?.setBackgroundColor(Color.parseColor("#181C25"))
        buttonPanel?.alpha = 0.75f
    }
}
