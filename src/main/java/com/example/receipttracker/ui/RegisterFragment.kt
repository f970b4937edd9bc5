/*
 * Registration screen that checks its fields locally, then sends username, password and invite
 * code to the API on the view's lifecycle scope. On success it stores the returned session and
 * asks AuthActivity to open the main screen; otherwise it shows the server error or a network
 * error in a toast. The binding exists only between onCreateView and onDestroyView, and the
 * finally block reads the nullable _b so it does nothing if the view went away during the request.
 */
package com.example.receipttracker.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.databinding.FragmentRegisterBinding
import com.example.receipttracker.util.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class RegisterFragment : Fragment() {

    private var _b: FragmentRegisterBinding? = null
    /**
     * Throws if read outside the view's lifetime; code that can run after onDestroyView must use
     * _b.
     */
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentRegisterBinding.inflate(inflater, container, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        b.btnRegister.setOnClickListener { doRegister() }
        b.btnBackToLogin.setOnClickListener { (activity as? AuthActivity)?.switchTo(LoginFragment()) }
    }

    private fun doRegister() {
        val username = b.etUsername.text.toString().trim()
        // Not trimmed, so spaces count toward the five-character minimum.
        val password = b.etPassword.text.toString()
        val pwConfirm = b.etPasswordConfirm.text.toString()
        val invite = b.etInvite.text.toString().trim()
        // An empty confirmation is not rejected here; it is caught by the mismatch check below.
        if (username.isEmpty() || password.isEmpty() || invite.isEmpty()) {
            Toast.makeText(requireContext(), "All fields are required", Toast.LENGTH_SHORT).show(); return
        }
        if (password.length < 5) {
            Toast.makeText(requireContext(), "Password must be at least 5 characters", Toast.LENGTH_SHORT).show(); return
        }
        if (password != pwConfirm) {
            Toast.makeText(requireContext(), "Passwords don't match", Toast.LENGTH_SHORT).show(); return
        }

        b.progress.visibility = View.VISIBLE
        // Disabled while the request runs so repeated taps can't send duplicate registrations.
        b.btnRegister.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.service.register(
                    mapOf("username" to username, "password" to password, "invite_code" to invite)
                )
                // Both the success flag and a non-null data payload are required before a session
                // is saved.
                if (resp.success && resp.data != null) {
                    SessionManager.saveSession(
                        requireContext(), resp.data.token, resp.data.user_id,
                        resp.data.username, resp.data.preferred_currency
                    )
                    Toast.makeText(requireContext(), "Welcome, ${resp.data.username}!", Toast.LENGTH_SHORT).show()
                    (activity as? AuthActivity)?.goToMain()
                } else {
                    Toast.makeText(requireContext(), resp.error ?: "Registration failed", Toast.LENGTH_LONG).show()
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of showing a
                // network error toast.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "Network error: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                _b?.progress?.visibility = View.GONE
                _b?.btnRegister?.isEnabled = true
            }
        }
    }

    /**
     * Dropping the binding stops the fragment from holding views after its view is destroyed.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
