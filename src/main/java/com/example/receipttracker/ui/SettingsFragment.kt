/*
 * Builds the settings screen: it shows the signed-in username, lets the user pick a preferred
 * currency and save it, and handles logout. Saving sends the choice to the server through a
 * coroutine in the view's lifecycle scope and writes it to SessionManager only when the server
 * accepts it or cannot be reached. Logout asks for confirmation, then clears the session and image
 * cache and returns to AuthActivity.
 */
package com.example.receipttracker.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.receipttracker.R
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.api.CoilFactory
import com.example.receipttracker.databinding.FragmentSettingsBinding
import com.example.receipttracker.util.CurrencyUtils
import com.example.receipttracker.util.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Non-null access is valid only between onCreateView and onDestroyView, where _binding is set
     * and then cleared; touching it outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()

        // Identity header
        val username = SessionManager.getUsername(ctx)
        // With no stored username the header shows a dash instead of failing on null.
        binding.tvUsername.text = getString(R.string.logged_in_as, username ?: "—")

        // Currency spinner
        val currencies = CurrencyUtils.SUPPORTED
        binding.spinnerCurrency.adapter = ArrayAdapter(
            ctx, android.R.layout.simple_spinner_dropdown_item, currencies
        )
        // The stored currency is mapped to a spinner index through CurrencyUtils so the saved
        // choice appears preselected.
        binding.spinnerCurrency.setSelection(
            CurrencyUtils.indexOfSafe(SessionManager.getPreferredCurrency(ctx))
        )

        binding.btnSavePrefs.setOnClickListener {
            // The currency is read when the button is clicked, so a later spinner change does not
            // affect a save already started.
            val picked = binding.spinnerCurrency.selectedItem.toString()
            // Sync to the server; only persist locally if the server accepts it or is unreachable.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val body = mapOf(
                        "preferred_currency" to picked,
                        "user_id" to SessionManager.getUserId(ctx)
                    )
                    val resp = ApiClient.service.updateProfile(body)
                    if (resp.success) {
                        SessionManager.setPreferredCurrency(ctx, picked)
                        Toast.makeText(ctx, getString(R.string.prefs_saved), Toast.LENGTH_SHORT).show()
                    } else {
                        val msg = resp.error ?: "Failed to save on server"
                        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: HttpException) {
                    // An HTTP error response counts as a server rejection, so nothing is written
                    // locally, unlike the catch-all branch below.
                    Toast.makeText(ctx, "Failed to save on server", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // Cancellation is rethrown first so that destroying the view while the request
                    // runs does not fall into the offline branch and save locally.
                    if (e is CancellationException) throw e
                    // Offline — at least persist locally.
                    SessionManager.setPreferredCurrency(ctx, picked)
                    Toast.makeText(ctx, "Saved locally (offline)", Toast.LENGTH_SHORT).show()
                }
            }
        }

        binding.btnLogout.setOnClickListener { confirmLogout() }

        binding.tvVersion.text = getString(R.string.version_label, "1.0")
    }

    private fun confirmLogout() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.logout_confirm_title)
            .setMessage(R.string.logout_confirm_msg)
            .setPositiveButton(R.string.logout_btn) { _, _ -> doLogout() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun doLogout() {
        // The activity is captured before launching. The coroutine runs in the view's lifecycle
        // scope, so it is cancelled if the view is destroyed; the steps after the call then still
        // run on the activity.
        val ctx = requireActivity()
        // Because the catch below takes every Throwable, a failed or cancelled logout call never
        // stops the local cleanup that follows.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                ApiClient.service.logout()
            } catch (e: Throwable) {
                // Best-effort. Even if the network is gone, drop local creds.
            }
            SessionManager.clear(ctx)
            // Drop the Coil image cache so a follow-up user doesn't see the previous
            // user's receipt photos.
            CoilFactory.invalidate()
            Toast.makeText(ctx, ctx.getString(R.string.logged_out), Toast.LENGTH_SHORT).show()
            // The two flags start AuthActivity in a task and clear activities above it, and
            // finishing the current activity afterwards keeps Back from returning to the
            // signed-out screen.
            ctx.startActivity(Intent(ctx, AuthActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            ))
            ctx.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the view hierarchy be freed while the fragment instance may
        // outlive it.
        _binding = null
    }
}
