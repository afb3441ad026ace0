/*
 * Runs the app's launch end to end in one JUnit method, against a backend on R.string.url's port.
 * A loop advances the main looper and confirms any showing dialog until the splash starts an
 * activity, finishes, or 30 s pass. The started intent is then built as the next screen, and what
 * happened is printed. The finally block stops the backend even when error() throws because the
 * splash opened nothing.
 */
package com.symerix.bumfrica

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start command's host (./start): starts the backend stand-in, then plays Android's part for the app
 *  under Robolectric: the launcher's activity, time passing on the main looper, the user confirming the
 *  first-launch notice, and the activity that the app opens next. Not a test: surefire runs it by name. */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    /**
     * Builds whatever class the intent's explicit component names; the intent must have one.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun run() {
        val backend = startBackend()
        try {
            val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            println("launched ${splash.javaClass.simpleName}")
            var next: Intent? = null
            val end = System.currentTimeMillis() + 30_000
            while (next == null && !splash.isFinishing && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                // Sleeping gives the backend threads time to answer. idleFor also moves the
                // looper's clock 50 ms so delayed posts come due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                    println("confirming: " + alertMessage().lines().first())
                    latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                }
                // Reading consumes the recorded start, so it is kept in next.
                next = shadowOf(splash).nextStartedActivity
            }
            backend.devices.values.forEach { println("backend registered: $it") }
            val main = start(next ?: error("the splash opened nothing"))
            println("opened ${main.javaClass.simpleName}")
            shadowOf(Looper.getMainLooper()).idle()
            println("WebView loaded ${shadowOf(main.findViewById<WebView>(R.id.webView)!!).lastLoadedUrl}")
        } finally {
            backend.stop()
        }
    }
}
