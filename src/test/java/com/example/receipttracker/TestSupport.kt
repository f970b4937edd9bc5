/*
 * Shared scaffolding for the Robolectric tests. AppTest runs a local receipt server for each test,
 * on the port of the app's api_base_url. The top-level helpers seed data through the app's own
 * ApiClient and drive activities, dialogs and toasts. Queued main-looper work runs only when
 * idle() is called, while network, image and OCR answers come from other threads, so idleUntil
 * alternates sleeping and idling until a condition holds. Tests call signIn before upload or
 * direct service calls, because signIn initialises ApiClient and saves the session token.
 */
package com.example.receipttracker

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.example.receipttracker.api.ApiClient
import com.example.receipttracker.ui.MainActivity
import com.example.receipttracker.util.SessionManager
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import receiptserver.ReceiptServer
import java.io.ByteArrayOutputStream
import java.net.URI

/**
 * The only invite code the test server accepts; signIn registers with it.
 */
const val INVITE = "WELCOME-1"

/**
 * Read on each use, as Robolectric creates a new Application for every test.
 */
val app get() = RuntimeEnvironment.getApplication()

/** Each test gets a fresh server stand-in on the address the app's setting names. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ReceiptServer

    @Before
    fun startServer() {
        // An uncaught exception on the main thread crashes the app; here it fails the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        // Binds to the port of the app's configured base URL, so the app reaches this server with
        // no other setup.
        server = ReceiptServer(URI(app.getString(R.string.api_base_url)).port, setOf(INVITE)).also { it.start() }
        // FileProvider keeps its paths in a static cache that outlives each test's data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun stopServer() = server.stop()
}

/**
 * setup() takes the activity through create, start and resume, and idle() then runs the work it
 * queued.
 */
fun <T : Activity> launch(activity: Class<T>): T = Robolectric.buildActivity(activity).setup().get().also { idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds: OkHttp, Coil and tesseract answer on other threads. */
fun idleUntil(done: () -> Boolean) {
    // After 20 seconds check throws, and the test fails with timed out.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Sleeping lets other threads deliver their answers; idling then runs the callbacks they
        // posted to the main thread.
        Thread.sleep(20)
        idle()
    }
}

/** Registers [username] through the app's own API client and stores the session, as logging in does. */
fun signIn(username: String) = runBlocking {
    ApiClient.init(app)
    // data!! fails at once if registration was refused, for example for a username already taken
    // on this server.
    val auth = ApiClient.service.register(mapOf("username" to username, "password" to "secret", "invite_code" to INVITE)).data!!
    SessionManager.saveSession(app, auth.token, auth.user_id, auth.username, auth.preferred_currency)
    auth
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/**
 * Idles after the click, so the work the click queued on the main thread has run.
 */
fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

/** Clicks a button that changes the screen, and changes it at once: what is under way has not landed. */
fun FragmentActivity.leaveBy(id: Int) = findViewById<View>(id).performClick().also { supportFragmentManager.executePendingTransactions() }

/** Runs [action] and answers the text of the toast that it leads to. */
fun toastAfter(action: () -> Unit): String {
    // Cleared first so that a toast from an earlier step is not taken as the answer.
    ShadowToast.reset()
    action()
    idleUntil { ShadowToast.getTextOfLatestToast() != null }
    return ShadowToast.getTextOfLatestToast()
}

/** Presses a button of the dialog on top, an AppCompat one or a platform one (pickers too). */
fun pressDialogButton(which: Int) = when (val dialog = ShadowDialog.getLatestDialog()) {
    is AlertDialog -> dialog.getButton(which)
    else -> (dialog as androidx.appcompat.app.AlertDialog).getButton(which)
}.performClick().also { idle() }

/** The first view under [view], itself included, that [test] accepts. */
fun View.find(test: (View) -> Boolean): View? =
    if (test(this)) this else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(test) } }

/** Uploads a receipt with a small blue 40x60 JPEG through the app's own API client; answers its id. */
fun upload(day: String, payment: String = "company", vendor: String = "Shop", amount: String = "10.0") = runBlocking {
    // A real JPEG, since the server's PDFs embed it and the list and viewer show it.
    val image = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
    fun text(value: String) = value.toRequestBody("text/plain".toMediaType())
    // The purchase date is sent as noon of the given day, which the list shows as 12:00 PM.
    ApiClient.service.uploadReceipt(
        MultipartBody.Part.createFormData("image", "r.jpg", image.toRequestBody("image/jpeg".toMediaType())),
        text(payment), text("$day 12:00:00"), text(amount), text("EUR"), text(vendor), null
    ).data!!.id
}

/** MainActivity on the receipt list, once the list has loaded and laid out its rows. */
fun openList(): MainActivity {
    val main = launch(MainActivity::class.java)
    // Switches to the list through its navigation item, then waits for the load.
    main.click(R.id.nav_list)
    idleUntil { main.listLoaded() }
    return main
}

fun MainActivity.header() = findViewById<TextView>(R.id.tv_header).text.toString()

fun MainActivity.rows() = findViewById<RecyclerView>(R.id.recycler)

/**
 * Only rows already laid out can be selected; the row index is the child position in the
 * RecyclerView.
 */
fun MainActivity.select(row: Int) = rows().getChildAt(row).findViewById<CheckBox>(R.id.checkbox).performClick()

/** The last load has landed and every row is laid out. */
fun MainActivity.listLoaded() =
    !findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing && rows().childCount == rows().adapter!!.itemCount
