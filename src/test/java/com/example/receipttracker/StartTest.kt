/*
 * Checks where AuthActivity sends the user at launch. With no stored session it shows
 * LoginFragment in its container. With a session saved by signIn it starts MainActivity and
 * finishes itself.
 */
package com.example.receipttracker

import com.example.receipttracker.ui.AuthActivity
import com.example.receipttracker.ui.LoginFragment
import com.example.receipttracker.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun withoutSessionShowsLogin() {
        val auth = launch(AuthActivity::class.java)
        assertTrue(auth.supportFragmentManager.findFragmentById(R.id.auth_container) is LoginFragment)
    }

    @Test
    fun withSessionGoesToMain() {
        signIn("ann")
        val auth = launch(AuthActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
        assertTrue(auth.isFinishing)
    }
}
