/*
 * Shows receipts fetched from a remote API, filtered by status and an optional date range, and
 * lets the user select rows to email, delete or edit. reload() is the single refresh path: it
 * sends the current filter fields to listReceipts, fills the adapter and then rewrites the header,
 * and every action that changes data ends by calling it. Emailing takes two steps: openGmail
 * builds PDFs and launches an external mail app after saving the recipient and ids in fields, and
 * when that activity returns the user confirms before markAsSent posts the new status. The binding
 * exists only between onCreateView and onDestroyView, so code that runs after async work reaches
 * views through _b?.
 */
package com.example.receipttracker.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import coil.request.ImageRequest

import com.example.receipttracker.R
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.api.CoilFactory
import com.example.receipttracker.databinding.FragmentListBinding
import com.example.receipttracker.util.EmailSender

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class ListFragment : Fragment() {
    /**
     * Holds the binding only while the view exists; b throws when _b is null, so callbacks that
     * may finish late use _b?. instead.
     */
    private var _b: FragmentListBinding? = null
    private val b get() = _b!!

    private lateinit var adapter: ReceiptAdapter

    // Filter state
    private var currentStatus = "not_sent"
    /**
     * Holds a yyyy-MM-dd string from pickDate, or null for an open end; it is sent to listReceipts
     * and shown in the header as it stands.
     */
    private var dateFrom: String? = null
    private var dateTo: String? = null

    // ===== Gmail-based email flow =====
    private var lastPreparedIds: List<Long>? = null
    /**
     * Set just before the mail intent is launched and read when it returns; both are in-memory
     * only, so after the fragment is recreated they start out null.
     */
    private var lastRecipient: String? = null

    /**
     * The result code and data are ignored, so any return from the launched activity asks for
     * confirmation. The launcher is registered as a property initializer because activity result
     * registration must happen before the fragment reaches STARTED.
     */
    private val emailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        // User returned from Gmail; ask if they actually sent it.
        val recipient = lastRecipient ?: return@registerForActivityResult
        // With either saved value missing, no dialog appears and nothing is marked.
        val ids = lastPreparedIds ?: return@registerForActivityResult
        AlertDialog.Builder(requireContext())
            .setTitle("Mark as sent?")
            .setMessage("Did you successfully send the email in the other app?")
            .setPositiveButton("Yes, mark as sent") { _, _ -> markAsSent(ids, recipient) }
            .setNegativeButton("No", null)
            .show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentListBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each selection change feeds back into updateActionBarState, so button enablement follows
        // the adapter's selected ids.
        adapter = ReceiptAdapter(
            onThumbnailClick = { id -> showFullImage(id) },
            onSelectionChanged = { updateActionBarState() }
        )

        b.recycler.layoutManager = LinearLayoutManager(requireContext())
        b.recycler.adapter = adapter

        b.swipe.setOnRefreshListener { reload() }
        b.btnSettings.setOnClickListener { openSettings() }
        b.btnFilter.setOnClickListener { showFilter() }
        b.btnEmail.setOnClickListener { confirmEmail() }
        b.btnDelete.setOnClickListener { confirmDelete() }
        b.btnEdit.setOnClickListener { editSingle() }

        // Sets the buttons from the adapter's selection before the first load.
        updateActionBarState()
        // onResume also calls reload, so the first display of the view sends two list requests.
        reload()
    }

    override fun onResume() {
        super.onResume()
        // Refresh the list whenever the fragment resumes
        reload()
    }

    private fun reload() {
        // Both swipe and programmatic reloads turn the spinner on, and the finally block always
        // turns it off.
        b.swipe.isRefreshing = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.service.listReceipts(currentStatus, dateFrom = dateFrom, dateTo = dateTo)
                if (resp.success) {
                    // A successful response with null data counts as an empty list, so the empty
                    // view is shown.
                    adapter.submit(resp.data ?: emptyList())
                    _b?.empty?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                } else {
                    Toast.makeText(requireContext(), "Error: ${resp.error}", Toast.LENGTH_LONG).show()
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine stops with the view lifecycle instead
                // of showing a toast; every other error becomes a toast.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "Network error: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                _b?.swipe?.isRefreshing = false
                // Runs on failure too, so the header count then reflects whatever the adapter
                // already held.
                updateTitle()
            }
        }
    }

    private fun updateTitle() {
        // Any code outside the three named ones, including "all", is shown as "All".
        val statusTxt = when (currentStatus) {
            "not_sent" -> "Not sent"
            "email_sent" -> "Email sent"
            "email_failed" -> "Email failed"
            else -> "All"
        }
        // With only dateFrom set the suffix is "  (from <date>)"; with neither set it is empty.
        val rangeTxt = when {
            dateFrom != null && dateTo != null -> "  ($dateFrom → $dateTo)"
            dateFrom != null -> "  (from $dateFrom)"
            dateTo != null -> "  (until $dateTo)"
            else -> ""
        }
        // For example, status not_sent, no dates and three items gives "Not sent  •  3".
        _b?.tvHeader?.text = "$statusTxt$rangeTxt  •  ${adapter.itemCount}"
    }

    private fun updateActionBarState() {
        val sel = adapter.selectedIds()
        val enabled = sel.isNotEmpty()
        _b?.btnEmail?.isEnabled = enabled
        _b?.btnDelete?.isEnabled = enabled
        // Edit needs exactly one selected receipt, while email and delete accept any non-empty
        // selection.
        _b?.btnEdit?.isEnabled = sel.size == 1
        _b?.tvSelected?.text = if (enabled) "${sel.size} selected" else ""
    }

    // ======== FILTER DIALOG ========

    private fun showFilter() {
        val statusOpts = arrayOf("Not sent", "Email sent", "Email failed", "All")
        // Parallel to statusOpts: the spinner position picks the code at the same index.
        val codes = arrayOf("not_sent", "email_sent", "email_failed", "all")
        // A status not in codes gives -1 from indexOf, which is coerced to 0, so the spinner
        // starts at "Not sent".
        val statusIdx = codes.indexOf(currentStatus).coerceAtLeast(0)

        val ctx = requireContext()
        val stack = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp.
            setPadding(48, 32, 48, 8)
        }

        stack.addView(TextView(ctx).apply { text = "Status"; setPadding(0, 0, 0, 8) })
        val spinner = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, statusOpts)
            setSelection(statusIdx)
        }
        stack.addView(spinner)

        // Picks live in locals so Cancel discards them; only Apply copies them into dateFrom and
        // dateTo.
        var pickedFrom: String? = dateFrom
        var pickedTo: String? = dateTo

        val fromBtn = Button(ctx).apply {
            text = pickedFrom ?: "Date from (any)"
            // Inside apply, text refers to this button, so the button shows the picked date.
            setOnClickListener { pickDate { d -> pickedFrom = d; text = d } }
        }
        val toBtn = Button(ctx).apply {
            text = pickedTo ?: "Date to (any)"
            setOnClickListener { pickDate { d -> pickedTo = d; text = d } }
        }
        val resetBtn = Button(ctx).apply {
            text = "Clear date filter"
            // Clears only the local picks; the active filter changes only if Apply is then
            // pressed.
            setOnClickListener { pickedFrom = null; pickedTo = null; fromBtn.text = "Date from (any)"; toBtn.text = "Date to (any)" }
        }
        stack.addView(fromBtn)
        stack.addView(toBtn)
        stack.addView(resetBtn)

        AlertDialog.Builder(ctx)
            .setTitle("Filter receipts")
            .setView(stack)
            .setPositiveButton("Apply") { _, _ ->
                currentStatus = codes[spinner.selectedItemPosition]
                dateFrom = pickedFrom
                dateTo = pickedTo
                reload()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun pickDate(onPicked: (String) -> Unit) {
        // The picker always opens at today, not at a previously picked date.
        val cal = Calendar.getInstance()
        DatePickerDialog(
            requireContext(),
            { _, y, m, d ->
                onPicked(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d))
            },
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    // ======== EMAIL FLOW (Gmail app + PDFs) ========

    private fun confirmEmail() {
        val ids = adapter.selectedIds()
        // Guards the case where no row is selected.
        if (ids.isEmpty()) return

        val input = android.widget.EditText(requireContext()).apply {
            // A prefilled address the user is expected to overwrite.
            setText("recipient@example.com")
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setPadding(48, 24, 48, 24)
        }

        AlertDialog.Builder(requireContext())
            .setTitle("Email ${ids.size} receipt(s)")
            .setMessage("This will generate the PDFs and open the Gmail app for you to review and send.")
            .setView(input)
            .setPositiveButton("Open Gmail") { _, _ -> openGmail(ids, input.text.toString().trim()) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun openGmail(ids: List<Long>, recipient: String) {
        // A blank recipient returns silently, with no message and no progress shown.
        if (recipient.isBlank()) return
        b.progress.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The ids saved for marking come from the prepare result, not from the current
                // selection.
                val prepared = EmailSender.prepare(requireContext(), ids)
                // Today's date in the device locale goes into the subject line.
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                val subject = "Receipts — $today"
                val body = buildString {
                    append("Attached receipts:\n")
                    // Only groups with a non-zero count are listed in the body.
                    if (prepared.expenseCount > 0) {
                        append("• Expense.pdf (${prepared.expenseCount} receipts)\n")
                    }
                    if (prepared.reimbursementCount > 0) {
                        append("• Reimbursement.pdf (${prepared.reimbursementCount} receipts)\n")
                    }
                }
                val intent = EmailSender.createGmailIntent(
                    ctx = requireContext(),
                    recipient = recipient,
                    subject = subject,
                    body = body,
                    attachments = prepared.files
                )
                // Saved right before launch so the result callback can read them; if building the
                // intent throws, any earlier values stay in place.
                lastRecipient = recipient
                lastPreparedIds = prepared.ids
                emailLauncher.launch(intent)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "Error: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Progress is hidden once the intent is launched, not when the mail app returns.
                _b?.progress?.visibility = View.GONE
            }
        }
    }

    private fun markAsSent(ids: List<Long>, recipient: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The request body carries the ids, the fixed status email_sent and the recipient.
                val resp = ApiClient.service.markSent(mapOf("ids" to ids, "status" to "email_sent", "recipient" to recipient))
                if (resp.success) {
                    Toast.makeText(requireContext(), "Receipts marked as sent.", Toast.LENGTH_SHORT).show()
                    adapter.clearSelection()
                    // Clears the selection before reloading.
                    reload()
                } else {
                    Toast.makeText(requireContext(), "Failed to update status: ${resp.error}", Toast.LENGTH_LONG).show()
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "Network error: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ======== DELETE ========

    private fun confirmDelete() {
        val ids = adapter.selectedIds()
        if (ids.isEmpty()) return
        AlertDialog.Builder(requireContext())
            .setTitle("Delete ${ids.size} receipt(s)?")
            .setMessage("This cannot be undone.")
            .setPositiveButton("Delete") { _, _ -> doDelete(ids) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun doDelete(ids: List<Long>) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.service.deleteReceipts(mapOf("ids" to ids))
                if (resp.success) {
                    // A null data or count appears in the toast as the text "null".
                    Toast.makeText(requireContext(), "Deleted ${resp.data?.deleted_count}", Toast.LENGTH_SHORT).show()
                    adapter.clearSelection()
                    reload()
                } else Toast.makeText(requireContext(), "Failed: ${resp.error}", Toast.LENGTH_LONG).show()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "Error: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ======== EDIT (single) ========

    private fun editSingle() {
        val ids = adapter.selectedIds()
        // Checked again because the selection may have changed since the button state was set.
        if (ids.size != 1) return
        // If the adapter has no item for that id, nothing happens.
        val item = adapter.getById(ids.first()) ?: return
        // The callback reloads the list and clears the selection after an edit.
        EditReceiptDialog.show(this, item) { reload(); adapter.clearSelection() }
    }

    // ======== Full image viewer ========

    private fun showFullImage(receiptId: Long) {
        val img = ImageView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // With WRAP_CONTENT height, adjustViewBounds lets the view keep the image's aspect
            // ratio.
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val ctx = requireContext()
        val loader = CoilFactory.get(ctx)
        // The placeholder is shown both while loading and when the request fails.
        val req = ImageRequest.Builder(ctx)
            .data(ApiClient.imageUrl(receiptId))
            .placeholder(R.drawable.ic_receipt_placeholder)
            .error(R.drawable.ic_receipt_placeholder)
            .target(img)
            .build()
        // Loads asynchronously, so the dialog opens at once and the image appears in it when
        // ready.
        loader.enqueue(req)
        AlertDialog.Builder(requireContext())
            .setView(img)
            .setPositiveButton("Close", null)
            .show()
    }

    // ======== Navigation ========

    private fun openSettings() {
        (activity as? MainActivity)?.openSettings()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no views after they are destroyed, while it may
        // live on in the back stack.
        _b = null
    }
}
