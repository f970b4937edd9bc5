/*
 * Runs the login, registration, settings and logout screens in Robolectric against the server the
 * tests talk to. Each test checks the toast that a step shows and what SessionManager holds
 * afterwards. Two tests check that leaving a screen while a request runs shows nothing, and that
 * logout still completes.
 */
package com.example.receipttracker

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import coil.memory.MemoryCache
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.api.CoilFactory
import com.example.receipttracker.ui.AuthActivity
import com.example.receipttracker.ui.MainActivity
import com.example.receipttracker.util.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    @Test
    fun logIn() {
        signIn("bob")
        // signIn leaves a session behind; clearing it makes the login screen log in anew to an
        // account that already exists.
        SessionManager.clear(app)
        val auth = launch(AuthActivity::class.java)
        auth.type(R.id.et_username, "bob")
        auth.type(R.id.et_password, "wrong")
        // A wrong password shows the server's error and stores no session.
        assertEquals("Invalid username or password", toastAfter { auth.click(R.id.btn_login) })
        assertFalse(SessionManager.isLoggedIn(app))

        auth.type(R.id.et_password, "secret")
        auth.click(R.id.btn_login)
        // Waits for the login activity to finish; by then it has started MainActivity and saved
        // the session.
        idleUntil { auth.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
        assertEquals("bob", SessionManager.getUsername(app))
    }

    @Test
    fun registerChecksThenRegisters() {
        val auth = launch(AuthActivity::class.java)
        auth.click(R.id.btn_go_register)
        // Fills and sends the whole form for each case and returns the text of the toast it shows.
        fun register(password: String, confirm: String, invite: String) = toastAfter {
            auth.type(R.id.et_username, "cat")
            auth.type(R.id.et_password, password)
            auth.type(R.id.et_password_confirm, confirm)
            auth.type(R.id.et_invite, invite)
            auth.click(R.id.btn_register)
        }
        assertEquals("All fields are required", register("secret", "secret", ""))
        // The checks run in order (empty field, length, match, invite code), and none of them
        // stores a session.
        assertEquals("Password must be at least 5 characters", register("abcd", "abcd", INVITE))
        assertEquals("Passwords don't match", register("secret", "secreT", INVITE))
        assertEquals("Invalid invite code", register("secret", "secret", "NOPE"))
        assertFalse(SessionManager.isLoggedIn(app))

        assertEquals("Welcome, cat!", register("secret", "secret", INVITE))
        assertTrue(auth.isFinishing)
        assertEquals("cat", SessionManager.getUsername(app))
    }

    @Test
    fun leavingRegisterWhileItSendsShowsNothing() {
        val auth = launch(AuthActivity::class.java)
        auth.click(R.id.btn_go_register)
        for (field in listOf(R.id.et_username, R.id.et_password, R.id.et_password_confirm)) auth.type(field, "carol")
        auth.type(R.id.et_invite, INVITE)
        // The button is pressed directly, and the screen is left before the request's answer is
        // handled.
        auth.findViewById<View>(R.id.btn_register).performClick()
        auth.leaveBy(R.id.btn_back_to_login)
        idle()
        // No toast means the answer of the cancelled request reached no view.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsSaveCurrencyOnServerOrLocally() {
        val main = openSettings("dan")
        assertEquals("Logged in as dan", main.findViewById<TextView>(R.id.tv_username).text)
        val spinner = main.findViewById<Spinner>(R.id.spinner_currency)

        // Index 1 of the spinner is EUR and index 2 is GBP, in the order of
        // CurrencyUtils.SUPPORTED.
        spinner.setSelection(1)
        assertEquals("Preferences saved", toastAfter { main.click(R.id.btn_save_prefs) })
        assertEquals("EUR", SessionManager.getPreferredCurrency(app))
        // A fresh login reads the currency back from the server, which shows that the save reached
        // it.
        val again = runBlocking { ApiClient.service.login(mapOf("username" to "dan", "password" to "secret")) }
        assertEquals("EUR", again.data!!.preferred_currency)

        // With the server down, the save falls back to the preferences alone.
        server.stop()
        spinner.setSelection(2)
        assertEquals("Saved locally (offline)", toastAfter { main.click(R.id.btn_save_prefs) })
        assertEquals("GBP", SessionManager.getPreferredCurrency(app))
    }

    @Test
    fun logOutEndsTokenAndDropsImageCache() {
        val main = openSettings("eve")
        val token = SessionManager.getToken(app)!!
        val images = CoilFactory.get(main).memoryCache!!
        // Puts a 1-by-1 bitmap in the loader's memory cache so that logout's clearing can be seen.
        images[MemoryCache.Key("photo")] = MemoryCache.Value(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))

        main.click(R.id.btn_logout)
        // Logout asks for confirmation in a dialog, and its positive button goes ahead.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        idleUntil { main.isFinishing }
        assertEquals(AuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(SessionManager.isLoggedIn(app))
        assertEquals(0, images.size)

        // Putting the old token back locally shows that the server refuses it after logout.
        SessionManager.saveSession(app, token, 1, "eve", null)
        val list = runBlocking { ApiClient.service.listReceipts("all", null, null) }
        assertEquals("Not logged in", list.error)
    }

    @Test
    fun logOutEndsWhenSettingsCloseFirst() {
        val main = openSettings("fred")
        main.click(R.id.btn_logout)
        // The dialog's answer runs alone: logging out starts, and Back closes the settings before the server answers.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs just the next main-looper task, so Back comes before the rest of the logout.
        shadowOf(Looper.getMainLooper()).runOneTask()
        main.onBackPressedDispatcher.onBackPressed()
        // Logout still ends in the login screen with no session, even though the settings screen
        // is gone.
        idleUntil { main.isFinishing }
        assertEquals(AuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(SessionManager.isLoggedIn(app))
    }

    /**
     * Signs in, then reaches the settings through the list screen's button, and returns the
     * activity that holds them.
     */
    private fun openSettings(username: String): MainActivity {
        signIn(username)
        val main = launch(MainActivity::class.java)
        main.click(R.id.nav_list)
        main.click(R.id.btn_settings)
        return main
    }
}
