/*
 * Opens MainActivity straight away when SessionManager reports a stored login; otherwise it shows
 * login screens in one container. ApiClient is set up before that check, so both paths have it
 * ready. Fragments call switchTo to swap screens and goToMain to leave.
 */
package com.example.receipttracker.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.receipttracker.R
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.databinding.ActivityAuthBinding
import com.example.receipttracker.util.SessionManager

class AuthActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAuthBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        ApiClient.init(this)

        if (SessionManager.isLoggedIn(this)) {
            // The early return skips inflating, so binding stays uninitialised on this path.
            goToMain(); return
        }

        binding = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the current fragment itself.
        if (savedInstanceState == null) {
            switchTo(LoginFragment())
        }
    }

    fun switchTo(f: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.auth_container, f)
            .commit()
    }

    fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() removes this activity, so Back from MainActivity does not return to login.
        finish()
    }
}
