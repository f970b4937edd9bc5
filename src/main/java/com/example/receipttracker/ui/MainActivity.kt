/*
 * Hosts the signed-in screens in one container, swapping the capture screen, the receipt list and
 * the settings in place. The two navigation buttons and the screens themselves switch through
 * goToList, openSettings and show.
 */
package com.example.receipttracker.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.receipttracker.R
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any fragment is created, since the fragments' calls need ApiClient's
        // service.
        ApiClient.init(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.navCapture.setOnClickListener { show(CaptureFragment()) }
        binding.navList.setOnClickListener { goToList() }
        // On recreation the fragment manager restores the fragment that was shown, so a new
        // capture screen is added only on first start.
        if (savedInstanceState == null) show(CaptureFragment())
    }

    fun goToList() = show(ListFragment())

    /** Back returns from the settings to the screen that opened them. */
    fun openSettings() = show(SettingsFragment(), addToBackStack = true)

    private fun show(f: Fragment, addToBackStack: Boolean = false) {
        val tx = supportFragmentManager.beginTransaction().replace(R.id.main_container, f)
        if (addToBackStack) tx.addToBackStack(null)
        tx.commit()
    }
}
