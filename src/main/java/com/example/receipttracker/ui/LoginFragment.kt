/*
 * Shows the login form and sends the username and password to the server. On success it stores the
 * session and asks AuthActivity to open the main screen; otherwise it toasts the server's message.
 * The request runs in the view's lifecycle scope, and the binding is held only while the view
 * exists, so leaving the screen cancels the call and its result touches no views.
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
import com.example.receipttracker.databinding.FragmentLoginBinding
import com.example.receipttracker.util.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class LoginFragment : Fragment() {

    private var _b: FragmentLoginBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; code that may run after that uses _b
     * instead.
     */
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentLoginBinding.inflate(inflater, container, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        b.btnLogin.setOnClickListener { doLogin() }
        b.btnGoRegister.setOnClickListener { (activity as? AuthActivity)?.switchTo(RegisterFragment()) }
    }

    private fun doLogin() {
        // Only the username is trimmed; spaces in a password are kept as typed.
        val username = b.etUsername.text.toString().trim()
        val password = b.etPassword.text.toString()
        b.progress.visibility = View.VISIBLE
        // Disabling the button keeps a second tap from sending a second request before this one
        // ends.
        b.btnLogin.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.service.login(mapOf("username" to username, "password" to password))
                if (resp.success && resp.data != null) {
                    SessionManager.saveSession(
                        requireContext(), resp.data.token, resp.data.user_id,
                        resp.data.username, resp.data.preferred_currency
                    )
                    (activity as? AuthActivity)?.goToMain()
                } else {
                    Toast.makeText(requireContext(), resp.error ?: "Login failed", Toast.LENGTH_LONG).show()
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so that a screen the user has left ends quietly instead
                // of toasting a network error.
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), "Network error: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // The finally block also runs on cancellation, after onDestroyView may have
                // cleared _b, so the binding is reached only through safe calls.
                _b?.progress?.visibility = View.GONE
                _b?.btnLogin?.isEnabled = true
            }
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
