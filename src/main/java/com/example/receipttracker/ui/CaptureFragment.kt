/*
 * Captures a receipt image with the ML Kit document scanner, copies it into the cache directory,
 * runs on-device text recognition to prefill the form, and uploads the form as a multipart
 * request. Control runs from the scan buttons through launchScanner and scannerLauncher to
 * onImageCaptured, which copies the file off the main thread, then shows the preview and calls
 * runOcr, whose result extractInfo writes into the fields. The Calendar cal is shared by the
 * pickers, the date label and the upload. save needs both capturedUri and capturedFile, and views
 * are reachable only between onCreateView and onDestroyView.
 */
package com.example.receipttracker.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.databinding.FragmentCaptureBinding
import com.example.receipttracker.util.CurrencyUtils
import com.example.receipttracker.util.DateUtils
import com.example.receipttracker.util.ImageUtils
import com.example.receipttracker.util.SessionManager
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Locale

class CaptureFragment : Fragment() {
    private var _b: FragmentCaptureBinding? = null
    /**
     * Throws when _b is null, so code that may run after onDestroyView checks _b instead of using
     * b.
     */
    private val b get() = _b!!

    /**
     * The scanner's URI, which is what OCR and ImageUtils.compress read; capturedFile is the
     * cached copy that save only checks for existence and deletes after a successful upload.
     */
    private var capturedUri: Uri? = null
    var capturedFile: File? = null
    /**
     * Starts at the current time and holds the purchase date and time that is shown and uploaded;
     * the pickers change it field by field and resetForm sets it back to now.
     */
    private val cal: Calendar = Calendar.getInstance()

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment is started.
     */
    private val scannerLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val scanningResult = GmsDocumentScanningResult.fromActivityResultIntent(result.data)
                // Only the first page is used; a cancelled scan or a result with no pages leaves
                // the form unchanged.
                val uri = scanningResult?.pages?.get(0)?.imageUri
                if (uri != null) {
                    onImageCaptured(uri)
                }
            }
        }

    /**
     * capturedUri is set at once, but capturedFile only after the copy; if openInputStream returns
     * null, the copy is skipped and save later rejects the file because it does not exist.
     */
    private fun onImageCaptured(uri: Uri) {
        capturedUri = uri
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The timestamp gives each scan its own name, so a retake does not overwrite the
                // previous copy.
                val localFile = File(requireContext().cacheDir, "scanned_${System.currentTimeMillis()}.jpg")
                requireContext().contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(localFile).use { output ->
                        input.copyTo(output)
                    }
                }
                // View updates and the start of text recognition happen on the main thread once
                // the copy has finished.
                withContext(Dispatchers.Main) {
                    capturedFile = localFile
                    b.imagePreview.load(uri)
                    b.imagePreview.visibility = View.VISIBLE
                    b.btnRetake.visibility = View.VISIBLE
                    runOcr(uri)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "Error processing scanned image", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * If the image cannot be opened, the method returns and leaves the fields as they are.
     */
    fun runOcr(uri: Uri) {
        val image = try {
            InputImage.fromFilePath(requireContext(), uri)
        } catch (e: Exception) {
            return
        }

        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val task = recognizer.process(image)
        task.addOnSuccessListener { visionText ->
            // The text may be read after the user has left this screen; then there is no form to fill.
            if (_b != null) extractInfo(visionText.text)
        }
        // Runs on success or failure, so the recognizer is closed in both cases.
        task.addOnCompleteListener { recognizer.close() }
    }

    /**
     * Collapses runs of whitespace; for example, "  ACME   store " becomes "Acme Store".
     */
    private fun toTitleCase(s: String): String {
        if (s.isBlank()) return s
        // Words separated by whitespace; capitalize first char and lowercase the rest
        val words = s.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return s
        return words.joinToString(" ") { w ->
            w.lowercase().replaceFirstChar { ch -> ch.uppercase() }
        }
    }

    private fun extractInfo(text: String) {
        // The largest amount-like number on the receipt is taken as the total; thousands separators
        // are dropped and the last separator is the decimal point.
        val amountRegex = "\\d+(?:[.,]\\d{3})*[.,]\\d{2}".toRegex()
        // Each separator that has a later separator in the same match is removed, and a remaining
        // comma becomes a dot: "1,234.50" gives "1234.50" and "1.234,50" gives "1234.50". The
        // larger of 12.99 and 1234.50 is then kept.
        val amounts = amountRegex.findAll(text).map { it.value.replace(Regex("[.,](?=.*[.,])"), "").replace(",", ".") }.toList()
        if (amounts.isNotEmpty()) {
            val maxAmt = amounts.mapNotNull { it.toDoubleOrNull() }.maxOrNull()
            if (maxAmt != null) b.etAmount.setText("%.2f".format(Locale.US, maxAmt))
        }

        // First non-empty line is used as the vendor name
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isNotEmpty()) {
            b.etVendor.setText(toTitleCase(lines[0]))
        }

        // The first supported code that appears anywhere in the text wins, ignoring case; a bare
        // "$" falls back to the user's preferred currency.
        val hit = CurrencyUtils.SUPPORTED.firstOrNull { text.contains(it, ignoreCase = true) }
            ?: if (text.contains("$")) SessionManager.getPreferredCurrency(requireContext()) else null
        if (hit != null) {
            b.spinnerCurrency.setSelection(CurrencyUtils.indexOfSafe(hit))
        }

        if (lines.size > 1) {
            // The second and third lines become the note; for lines "ACME", "12 MAIN ST", "CITY",
            // the note is "12 Main St City".
            val second = lines.drop(1).take(2).joinToString(" ")
            b.etNote.setText(toTitleCase(second))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentCaptureBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows the current date and time before the user picks anything.
        updateDateTimeText()

        b.btnTakePhoto.setOnClickListener { launchScanner() }
        b.btnRetake.setOnClickListener { launchScanner() }
        b.btnPickDate.setOnClickListener { showDatePicker() }
        b.btnPickTime.setOnClickListener { showTimePicker() }

        // Currency spinner
        val currencies = CurrencyUtils.SUPPORTED
        b.spinnerCurrency.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            currencies
        )
        // The preferred currency is the default; extractInfo may change the selection later.
        val pref = SessionManager.getPreferredCurrency(requireContext())
        b.spinnerCurrency.setSelection(CurrencyUtils.indexOfSafe(pref))

        b.btnSave.setOnClickListener { save() }
    }

    private fun launchScanner() {
        // Full scanner mode with JPEG output, and images may also be imported from the gallery.
        val options = GmsDocumentScannerOptions.Builder()
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setGalleryImportAllowed(true)
            .build()

        GmsDocumentScanning.getClient(options).getStartScanIntent(requireActivity())
            .addOnSuccessListener { intentSender ->
                scannerLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
            }
            .addOnFailureListener { e ->
                Toast.makeText(requireContext(), "Failed to start scanner: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    private fun showDatePicker() {
        DatePickerDialog(
            requireContext(),
            { _, y, m, d ->
                cal.set(Calendar.YEAR, y)
                // Calendar months and DatePickerDialog months are both zero-based, so m is stored
                // as it arrives.
                cal.set(Calendar.MONTH, m)
                cal.set(Calendar.DAY_OF_MONTH, d)
                updateDateTimeText()
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun showTimePicker() {
        // The last argument opens the picker in 24-hour mode.
        TimePickerDialog(
            requireContext(),
            { _, h, min ->
                cal.set(Calendar.HOUR_OF_DAY, h)
                cal.set(Calendar.MINUTE, min)
                // Seconds are zeroed so that the stored time matches the minute that was picked.
                cal.set(Calendar.SECOND, 0)
                updateDateTimeText()
            },
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            true
        ).show()
    }

    private fun updateDateTimeText() {
        b.tvDateTime.text = DateUtils.calendarToFull(cal)
    }

    private fun save() {
        val uri = capturedUri
        val imgFile = capturedFile
        // All checks run before the button is disabled, so a rejected save leaves the form usable.
        if (uri == null || imgFile == null || !imgFile.exists()) {
            Toast.makeText(requireContext(), "Please take a photo first", Toast.LENGTH_SHORT).show()
            return
        }

        val paymentType = when {
            b.rbCompany.isChecked -> "company"
            b.rbPersonal.isChecked -> "personal"
            else -> null
        }
        if (paymentType == null) {
            Toast.makeText(requireContext(), "Pick a payment method", Toast.LENGTH_SHORT).show()
            return
        }

        val amountStr = b.etAmount.text.toString().trim()
        val amountVal = amountStr.toDoubleOrNull()
        // An empty amount is allowed and sent as null; only text that is not a number is rejected.
        if (amountStr.isNotEmpty() && amountVal == null) {
            Toast.makeText(requireContext(), "Amount is not a valid number", Toast.LENGTH_SHORT).show()
            return
        }

        val currency = b.spinnerCurrency.selectedItem.toString()
        val vendor = b.etVendor.text.toString().trim().ifEmpty { null }
        val note = b.etNote.text.toString().trim().ifEmpty { null }
        val purchaseDate = DateUtils.calendarToFull(cal)

        // Disabled while the request runs, so a second tap cannot send the receipt twice.
        b.btnSave.isEnabled = false
        b.progress.visibility = View.VISIBLE

        // The view lifecycle scope cancels this upload when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    ImageUtils.compress(requireContext(), uri)
                }

                val imageBody = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("image", file.name, imageBody)

                // Wraps each text field as a text/plain part; optional fields that are null are
                // passed as null parts.
                fun txt(v: String) = v.toRequestBody("text/plain".toMediaTypeOrNull())

                // The compressed file is deleted however the call ends.
                val resp = try { ApiClient.service.uploadReceipt(
                    image = part,
                    paymentType = txt(paymentType),
                    purchaseDate = txt(purchaseDate),
                    amount = amountVal?.let { txt(it.toString()) },
                    currency = txt(currency),
                    vendor = vendor?.let { txt(it) },
                    note = note?.let { txt(it) }
                ) } finally { file.delete() }

                if (resp.success) {
                    // The local copy goes only once the server has the receipt, so a failed save
                    // can be retried.
                    imgFile.delete()
                    Toast.makeText(requireContext(), "Saved!", Toast.LENGTH_SHORT).show()
                    resetForm()
                    (activity as? MainActivity)?.goToList()
                } else {
                    Toast.makeText(requireContext(), "Failed: ${resp.error}", Toast.LENGTH_LONG).show()
                }
            } catch (t: Throwable) {
                // Rethrown so that cancellation ends the coroutine instead of being shown to the
                // user as an error.
                if (t is CancellationException) throw t
                Toast.makeText(requireContext(), "Error: ${t.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Uses _b because the view may already be gone when the request ends.
                _b?.btnSave?.isEnabled = true
                _b?.progress?.visibility = View.GONE
            }
        }
    }

    /**
     * Clears the captured image references, the fields and the payment choice, and moves the date
     * back to now; the currency selection is left as it is.
     */
    fun resetForm() {
        capturedUri = null
        capturedFile = null
        b.imagePreview.setImageDrawable(null)
        b.imagePreview.visibility = View.GONE
        b.btnRetake.visibility = View.GONE
        b.etAmount.text?.clear()
        b.etVendor.text?.clear()
        b.etNote.text?.clear()
        b.rgPayment.clearCheck()
        cal.timeInMillis = System.currentTimeMillis()
        updateDateTimeText()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the binding stops the fragment from holding views after they are destroyed;
        // any later use of b throws.
        _b = null
    }
}
