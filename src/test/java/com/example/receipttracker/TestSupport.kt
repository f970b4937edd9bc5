package com.example.receipttracker

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.core.content.FileProvider
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.util.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import receiptserver.ReceiptServer
import java.net.URI

const val INVITE = "WELCOME-1"

val app get() = RuntimeEnvironment.getApplication()

/** Each test gets a fresh server stand-in on the address the app's setting names. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ReceiptServer

    @Before
    fun startServer() {
        server = ReceiptServer(URI(app.getString(R.string.api_base_url)).port, setOf(INVITE)).also { it.start() }
        // FileProvider keeps its paths in a static cache that outlives each test's data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun stopServer() = server.stop()
}

fun <T : Activity> launch(activity: Class<T>): T = Robolectric.buildActivity(activity).setup().get().also { idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds: OkHttp, Coil and tesseract answer on other threads. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

/** Registers [username] through the app's own API client and stores the session, as logging in does. */
fun signIn(username: String) = runBlocking {
    ApiClient.init(app)
    val auth = ApiClient.service.register(mapOf("username" to username, "password" to "secret", "invite_code" to INVITE)).data!!
    SessionManager.saveSession(app, auth.token, auth.user_id, auth.username, auth.preferred_currency)
    auth
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

/** Runs [action] and answers the text of the toast that it leads to. */
fun toastAfter(action: () -> Unit): String {
    ShadowToast.reset()
    action()
    idleUntil { ShadowToast.getTextOfLatestToast() != null }
    return ShadowToast.getTextOfLatestToast()
}
