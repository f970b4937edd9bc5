/*
 * Launches the login screen in Robolectric and prints its visible views as an indented tree: each
 * TextView's class name and its text, or its hint when the text is empty.
 */
package com.example.receipttracker

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.receipttracker.ui.AuthActivity
import org.junit.Test

/** Not a test: `mvn -q test -Dtest=RunApp` starts the app in its host and prints what the screen shows. */
class RunApp : AppTest() {
    @Test
    fun run() = show(launch(AuthActivity::class.java).window.decorView, "")

    private fun show(view: View, indent: String) {
        // A hidden view skips its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("$indent${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
