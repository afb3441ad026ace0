/*
 * Drives SplashActivity under Robolectric against a local backend, and holds the helpers that the
 * other test files share: the application, preference reads, a wait that drives the looper,
 * backend start-up and alert access. Each test gets its own backend, stopped afterwards, so
 * registrations do not carry over between tests. The tests cover the first launch with its
 * permission notice, a later launch, a stored splash image, an offline start, an unreachable
 * backend and a failing result code.
 */
package com.symerix.bumfrica

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.gif.GifDrawable
import androidx.appcompat.app.AlertDialog
import com.symerix.bumfrica.activity.MainActivity
import com.symerix.bumfrica.activity.SplashActivity
import com.symerix.bumfrica.network.InitResponse
import com.symerix.bumfrica.server.BackendServer
import com.symerix.bumfrica.utils.PreferencesUtil
import com.symerix.bumfrica.utils.ResultCodeUtil
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import javax.imageio.ImageIO
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The running test's application, looked up on each use.
 */
val app get() = RuntimeEnvironment.getApplication()

fun pref(key: String) = PreferencesUtil.getPreferenceString(app, key)

/** Runs the main looper until [done], while the backend answers on its own threads. */
fun waitFor(done: () -> Boolean) {
    // A 10 000 ms wall-clock deadline. A condition still false by then fails the test with "timed
    // out" instead of hanging it.
    val end = System.currentTimeMillis() + 10_000
    // done is checked first, so an already true condition returns without running the looper.
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        // Runs whatever was posted to the main thread, then sleeps so the backend's threads get
        // time to answer.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Listens on the port in R.string.url so the app's requests reach it; URI.port is -1 when the URL
 * names no port.
 */
fun startBackend() = BackendServer(URI(app.getString(R.string.url)).port).start()

/**
 * Throws when no dialog has been shown yet or when the latest dialog is not an AlertDialog.
 */
fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

fun alertMessage() = latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString()

fun click(dialog: AlertDialog, which: Int) {
    dialog.getButton(which).performClick()
    // A button click posts the dialog's dismiss, and the finishing or activity starts that follow
    // it, so the looper runs before anything is checked.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val backend = startBackend()

    @After
    fun stopBackend() = backend.stop()

    /**
     * Uses the launcher intent, as a tap on the app icon would.
     */
    private fun launch(): SplashActivity = Robolectric.buildActivity(
        SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    /**
     * Each call takes the next recorded start off the queue, so a second call sees only later
     * starts.
     */
    private fun startedActivity(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun firstLaunchRegistersDeviceAndOpensMainOnceTheNoticeIsConfirmed() {
        val activity = launch()
        // The test relies on init having reached the backend by the time the notice fragment,
        // tagged "Permission", is added.
        waitFor { activity.supportFragmentManager.findFragmentByTag("Permission") != null }

        val device = backend.devices.values.single()
        assertEquals(pref(PreferencesUtil.UUID), device.uuid)
        // The User-Agent the backend saw has the app's fixed prefix and equals the stored
        // USER_AGENT, so the interceptor sent the stored value.
        assertTrue(device.userAgent.startsWith("CuppingPlus/1.0 (com.symerix.bumfrica; build:1;"))
        assertEquals(pref(PreferencesUtil.USER_AGENT), device.userAgent)
        assertTrue(device.fcmToken.isNotEmpty())
        assertEquals(device.token, pref(PreferencesUtil.TOKEN))
        // Nothing opens until the notice is confirmed.
        assertNull(startedActivity(activity))

        // Confirming dismisses the notice. The dismissal reaches SplashActivity, which opens
        // MainActivity with the reply's landing and splash image URLs as extras, then finishes;
        // exactly one activity is started.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE)
        val main = startedActivity(activity)!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(backend.baseUrl + "main", main.getStringExtra("landingUrl"))
        assertEquals(backend.baseUrl + "splash.png", main.getStringExtra("splashImageUrl"))
        assertTrue(activity.isFinishing)
        assertNull(startedActivity(activity))
    }

    @Test
    fun laterLaunchOpensMainWhenTheStillSplashHasEnded() {
        // PERMISSION_DIALOG = 1 marks the notice as already shown, so none appears.
        PreferencesUtil.setPreferenceInt(app, PreferencesUtil.PERMISSION_DIALOG, 1)
        val activity = launch()
        // The still image is already set once setup returns, before init answers.
        assertNotNull(activity.findViewById<ImageView>(R.id.ivSplash)!!.drawable)
        waitFor { activity.viewmodel.landingUrl.value != null }
        assertNull(activity.supportFragmentManager.findFragmentByTag("Permission"))
        assertNull(startedActivity(activity))

        // Even with the landing URL in, nothing opens until 2 s of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(backend.baseUrl + "main", startedActivity(activity)!!.getStringExtra("landingUrl"))
    }

    @Test
    fun splashShowsTheImageThatAnEarlierLaunchDownloaded() {
        // A 4x4 image of each type is written and its path stored in SPLASH_PATH, as an earlier
        // download would leave it; only the gif must show as a GifDrawable.
        for (type in listOf("png", "gif")) {
            val file = File(app.cacheDir, "splash.$type")
            val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
            ImageIO.write(image, type, file)
            PreferencesUtil.setPreferenceString(app, PreferencesUtil.SPLASH_PATH, file.path)
            val activity = launch()
            val view = activity.findViewById<ImageView>(R.id.ivSplash)!!
            waitFor { view.drawable != null }
            assertEquals(type == "gif", view.drawable is GifDrawable)
        }

        // A stored GIF that is gone still lets the splash end and open the main screen.
        PreferencesUtil.setPreferenceInt(app, PreferencesUtil.PERMISSION_DIALOG, 1)
        PreferencesUtil.setPreferenceString(app, PreferencesUtil.SPLASH_PATH, File(app.cacheDir, "gone.gif").path)
        val activity = launch()
        waitFor { startedActivity(activity) != null }
    }

    @Test
    fun withoutNetworkRetrySendsTheInitAndFinishCloses() {
        // The active network is left with no capabilities, so the app treats itself as offline and
        // shows its alert before sending anything.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        val activity = launch()
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertTrue(backend.devices.isEmpty())
        // The positive button retries, and the init does reach the backend even though the
        // capabilities still report offline.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE)
        waitFor { activity.viewmodel.landingUrl.value != null }
        assertEquals(1, backend.devices.size)

        val again = launch()
        // isShowing skips the first launch's alert, which is dismissed but may still be the latest
        // dialog.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The negative button finishes only the activity that owns the alert.
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(again.isFinishing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun failedInitShowsTheMessageAndClosesOnConfirm() {
        // With the backend stopped the init call throws, and the alert shows
        // R.string.service_error.
        backend.stop()
        val activity = launch()
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(app.getString(R.string.service_error), alertMessage())
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        assertNull(startedActivity(activity))
    }

    @Test
    fun failingResultCodeShowsTheBackendMessage() {
        PreferencesUtil.setPreferenceInt(app, PreferencesUtil.PERMISSION_DIALOG, 1)
        val activity = launch()
        // A 200 result shows no dialog.
        ResultCodeUtil.setResult(activity, InitResponse(ResultCodeUtil.SUCCESS, null, "t", "u", null))
        assertNull(ShadowDialog.getLatestDialog())
        // Any other code shows result.message and finishes the activity on confirm.
        ResultCodeUtil.setResult(activity, InitResponse(400, "no uuid", null, null, null))
        assertEquals("no uuid", alertMessage())
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
