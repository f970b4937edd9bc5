/*
 * Shows receipts as checkable rows with date, vendor, payment type, amount, a coloured status pill
 * and a thumbnail fetched from the API, and tracks which receipt ids are checked. submit swaps in
 * a new list through a DiffUtil diff and drops checked ids that no longer appear. Checkbox
 * toggles, row clicks, submit and clearSelection each call onSelectionChanged, so the host can
 * then read selectedIds. Thumbnail taps report the receipt id through onThumbnailClick.
 */
package com.example.receipttracker.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.example.receipttracker.R
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.api.CoilFactory
import com.example.receipttracker.databinding.ItemReceiptBinding
import com.example.receipttracker.model.Receipt
import com.example.receipttracker.util.CurrencyUtils
import com.example.receipttracker.util.DateUtils

class ReceiptAdapter(
    private val onThumbnailClick: (Long) -> Unit,
    private val onSelectionChanged: () -> Unit
) : RecyclerView.Adapter<ReceiptAdapter.VH>() {

    private val items = mutableListOf<Receipt>()
    /**
     * Selection is keyed by receipt id rather than position, so checked rows stay checked when the
     * list is reordered.
     */
    private val selected = mutableSetOf<Long>()

    fun submit(newItems: List<Receipt>) {
        // calculateDiff runs synchronously and its callback reads items, so the diff must be
        // computed before items is cleared and refilled.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = items.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(o: Int, n: Int) = items[o].id == newItems[n].id
            override fun areContentsTheSame(o: Int, n: Int) = items[o] == newItems[n]
        })
        items.clear()
        items.addAll(newItems)
        // Selected ids missing from the new list are dropped; e.g. selected {1,2,3} with new ids
        // {2,3,4} leaves {2,3}.
        selected.retainAll(newItems.map { it.id }.toSet())
        diff.dispatchUpdatesTo(this)
        // Fires on every submit, even when pruning left the selection unchanged.
        onSelectionChanged()
    }

    fun selectedIds(): List<Long> = selected.toList()

    fun clearSelection() {
        if (selected.isEmpty()) return
        selected.clear()
        // Rebinds every row so each visible checkbox is redrawn unchecked.
        notifyDataSetChanged()
        onSelectionChanged()
    }

    fun getById(id: Long): Receipt? = items.firstOrNull { it.id == id }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemReceiptBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val r = items[position]
        // The listener is detached first because a recycled holder still carries the previous
        // row's listener, and setting isChecked would otherwise alter that row's selection.
        h.b.checkbox.setOnCheckedChangeListener(null)
        h.b.checkbox.isChecked = selected.contains(r.id)
        h.b.checkbox.setOnCheckedChangeListener { _, checked ->
            if (checked) selected.add(r.id) else selected.remove(r.id)
            onSelectionChanged()
        }

        h.b.tvDate.text = DateUtils.displayShort(r.purchaseDate)
        h.b.tvVendor.text = r.vendor ?: "—"
        // Any value other than "company", including null, is shown as "Personal card".
        h.b.tvPayment.text = if (r.paymentMethod == "company") "Company card" else "Personal card"
        h.b.tvAmount.text = r.amount?.let { CurrencyUtils.format(it, r.currency) } ?: "—"

        // A null or unrecognised status falls through to the "Not sent" styling.
        when (r.status) {
            "email_sent" -> {
                h.b.tvStatus.text = "Email sent"
                h.b.tvStatus.setBackgroundResource(R.drawable.bg_pill_sent)
                h.b.tvStatus.setTextColor(
                    ContextCompat.getColor(h.b.root.context, R.color.status_sent_fg))
            }
            "email_failed" -> {
                h.b.tvStatus.text = "Email failed"
                h.b.tvStatus.setBackgroundResource(R.drawable.bg_pill_failed)
                h.b.tvStatus.setTextColor(
                    ContextCompat.getColor(h.b.root.context, R.color.status_failed_fg))
            }
            else -> {
                h.b.tvStatus.text = "Not sent"
                h.b.tvStatus.setBackgroundResource(R.drawable.bg_pill_not_sent)
                h.b.tvStatus.setTextColor(
                    ContextCompat.getColor(h.b.root.context, R.color.status_not_sent_fg))
            }
        }

        // Tapping the row flips the checkbox, which goes through the listener above, so selection
        // and the callback follow.
        h.b.root.setOnClickListener { h.b.checkbox.isChecked = !h.b.checkbox.isChecked }
        h.b.thumb.setOnClickListener { onThumbnailClick(r.id) }

        // Thumbnail loaded through the shared Coil loader
        val ctx = h.b.thumb.context
        // The placeholder is shown both while the image loads and when the request fails.
        CoilFactory.get(ctx).enqueue(
            ImageRequest.Builder(ctx)
                .data(ApiClient.imageUrl(r.id))
                .placeholder(R.drawable.ic_receipt_placeholder)
                .error(R.drawable.ic_receipt_placeholder)
                .target(h.b.thumb)
                .build()
        )
    }

    class VH(val b: ItemReceiptBinding) : RecyclerView.ViewHolder(b.root)
}
