/*
 * Exercises MainActivity under Robolectric: what it loads, the page bridge, back navigation, deep
 * links, pull-to-refresh, file upload, geolocation prompts and the splash image download.
 * Robolectric's WebView loads nothing, so the tests call the installed clients' callbacks by hand
 * and read what the shadow recorded. Permission prompts are answered by the answer helper in
 * Android's place. Results of started activities are fed back through the shadow activity.
 */
package com.symerix.bumfrica

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.symerix.bumfrica.activity.MainActivity
import com.symerix.bumfrica.utils.DeepLinkUtil
import com.symerix.bumfrica.utils.PreferencesUtil
import com.symerix.bumfrica.web.JavaScriptInterface
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import com.google.android.material.R as MaterialR

/** Keeps what the app last set for WebView remote debugging. */
@Implements(WebView::class)
@Suppress("ACCIDENTAL_OVERRIDE")
class DebuggingWebView : ShadowWebView() {
    companion object {
        /**
         * Stays null until the app calls the method, so a missing call can be told apart from
         * false.
         */
        var debugging: Boolean? = null

        @Implementation @JvmStatic
        fun setWebContentsDebuggingEnabled(enabled: Boolean) { debugging = enabled }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DebuggingWebView::class])
class MainActivityTest {
    /**
     * Read from R.string.url on each use; HttpDefine.url and the backend's port come from the same
     * string.
     */
    private val base get() = app.getString(R.string.url)

    /**
     * setup() takes the activity through create, start, resume and visible, with the given
     * intent's extras and data.
     */
    private fun launch(intent: Intent = Intent()): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * The shadow records loaded URLs, back and reload calls, and the clients set on the WebView.
     */
    private fun webOf(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webView)!!)

    private fun pageFinished(activity: Activity) {
        val web = webOf(activity)
        // The finished event is delivered by calling the installed WebViewClient directly, passing
        // the last URL loaded.
        web.webViewClient.onPageFinished(activity.findViewById(R.id.webView), web.lastLoadedUrl)
    }

    /** A file chooser request from the page; [answers] collects what goes back to it. */
    private fun chooseFile(activity: Activity, capture: Boolean, answers: MutableList<Array<Uri>?>) {
        // The tests below expect capture true to lead to the camera and false to the gallery; the
        // other values stay fixed as an image request.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Records every answer in call order, null included, so a test can check both what was
        // answered and how often.
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        // WmpoChromeClient must return true, meaning it keeps the request and will answer through
        // callback.
        assertTrue(webOf(activity).webChromeClient.onShowFileChooser(null, callback, params))
    }

    /** Answers the activity's pending permission request as Android does once the user has chosen. */
    private fun answer(activity: MainActivity, requestCode: Int, permission: String, result: Int) {
        // Fails unless the activity's latest request was exactly this one permission under this
        // request code.
        assertEquals(requestCode, shadowOf(activity).lastRequestedPermission.requestCode)
        assertArrayEquals(arrayOf(permission), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Only a grant changes the shadow app's permissions, so the activity's later checks see
        // the permission as held. A denial leaves things as they were.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permission)
        // Android clears this Activity flag when it delivers a result. Calling
        // onRequestPermissionsResult directly skips that, so without this line the next
        // requestPermissions would be turned away as still pending.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(requestCode, arrayOf(permission), intArrayOf(result))
    }

    private fun deny(activity: MainActivity, requestCode: Int, permission: String) =
        answer(activity, requestCode, permission, PackageManager.PERMISSION_DENIED)

    private fun grant(activity: MainActivity, requestCode: Int, permission: String) =
        answer(activity, requestCode, permission, PackageManager.PERMISSION_GRANTED)

    /** The snackbar that a permission denied for good shows; its action opens the app's settings. */
    private fun assertSettingsSnackbar(activity: MainActivity, message: Int) {
        // Showing a snackbar is posted to the main looper, so the looper runs before the
        // snackbar's views are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(message), activity.findViewById<TextView>(MaterialR.id.snackbar_text)!!.text.toString())
        // The action must open the system's app details screen for this package, given as a
        // package: URI.
        activity.findViewById<TextView>(MaterialR.id.snackbar_action)!!.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun opensTheLandingUrlWithTheBridgeAndGoesBackInHistory() {
        // Without a landingUrl extra the activity loads base.
        assertEquals(base, webOf(launch()).lastLoadedUrl)

        val activity = launch(Intent().putExtra("landingUrl", base + "main"))
        val web = webOf(activity)
        assertEquals(base + "main", web.lastLoadedUrl)
        // The page bridge is registered under the name WMPO.
        assertTrue(web.getJavascriptInterface("WMPO") is JavaScriptInterface)
        val settings = activity.findViewById<WebView>(R.id.webView)!!.settings as RoboWebSettings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.geolocationEnabled)
        // false, not null, means the activity explicitly turns WebView remote debugging off.
        assertEquals(false, DebuggingWebView.debugging)

        // Back goes back in WebView history while it can, and the activity stays open. With no
        // history left, back finishes it.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deepLinksLoadAfterTheFirstPage() {
        // Launches with the link as intent data and returns what ends up loaded. The first load is
        // always base, and the link is followed only on the first finished page; a second finished
        // page loads nothing new.
        fun opened(link: String): String? {
            val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            assertEquals(base, webOf(activity).lastLoadedUrl)
            pageFinished(activity)
            val url = webOf(activity).lastLoadedUrl
            pageFinished(activity)
            assertEquals(url, webOf(activity).lastLoadedUrl)
            return url
        }
        // A kakaolink destination under base is loaded as given.
        assertEquals(base + "coupon", opened("kakaobumfrica://kakaolink?destination=" + Uri.encode(base + "coupon")))
        // A destination on another host is not followed, so base stays loaded.
        assertEquals(base, opened("kakaobumfrica://kakaolink?destination=" + Uri.encode("https://example.com/coupon")))
        // A bumfrica link's query is appended to base + "deep-link?" unchanged.
        assertEquals(base + "deep-link?type=4&value1=7", opened("bumfrica://open?type=4&value1=7"))
    }

    @Test
    fun pullReloadsAndThePageSwitchesItOffAndOn() {
        val activity = launch()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read by reflection to fire a pull without a touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // One pull must call WebView.reload once and leave the spinner off.
        listener.onRefresh()
        assertEquals(1, webOf(activity).reloadInvocations)
        assertFalse(swipe.isRefreshing)

        // Bridge calls arrive off the main thread, so each is made from a new thread and joined.
        // idle then runs the runOnUiThread post it queued, and swipe.isEnabled must follow the
        // value.
        val bridge = webOf(activity).getJavascriptInterface("WMPO") as JavaScriptInterface
        for (enabled in listOf(false, true)) {
            thread { bridge.setSwipeRefreshEnabled(enabled) }.join()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(enabled, swipe.isEnabled)
        }
    }

    @Test
    fun fileUploadTakesAPhotoOrPicksFromTheGallery() {
        // Registers an activity for ACTION_IMAGE_CAPTURE in the shadow package manager, so a
        // capture intent resolves to something.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val activity = launch()
        val answers = mutableListOf<Array<Uri>?>()

        // With capture true, the activity asks for CAMERA under CAMERA_PERMISSION. Once granted,
        // it starts the camera for a result, with an EXTRA_OUTPUT URI under the app's FileProvider
        // authority, and the photo file already exists before the camera returns.
        chooseFile(activity, true, answers)
        grant(activity, MainActivity.CAMERA_PERMISSION, Manifest.permission.CAMERA)
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(app.getString(R.string.file_provider_authorities), photo.authority)
        assertTrue(File(activity.currentPhotoPath!!).exists())
        // The camera answers RESULT_OK with no data, and the page receives the EXTRA_OUTPUT URI
        // itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), answers.removeAt(0)!!.toList())

        // With capture false, the activity asks for READ_EXTERNAL_STORAGE and then opens
        // ACTION_GET_CONTENT; the URI in the result's data is handed to the page.
        chooseFile(activity, false, answers)
        grant(activity, MainActivity.READ_EXTERNAL_STORAGE_PERMISSION, Manifest.permission.READ_EXTERNAL_STORAGE)
        val gallery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers.removeAt(0)!!.toList())

        // Storage is already granted from the step above, so no request is answered here. The
        // picker opens at once, and a cancel gives the page null.
        chooseFile(activity, false, answers)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answers.removeAt(0))
    }

    @Test
    fun deniedUploadPermissionAnswersNullAndPointsToSettings() {
        val activity = launch()
        val answers = mutableListOf<Array<Uri>?>()
        chooseFile(activity, true, answers)
        deny(activity, MainActivity.CAMERA_PERMISSION, Manifest.permission.CAMERA)
        // A denied camera request answers the page exactly once, with null, and offers the
        // settings snackbar.
        assertEquals(listOf<Array<Uri>?>(null), answers)
        assertSettingsSnackbar(activity, R.string.camera_permission_deny)
    }

    @Test
    fun geolocationPromptAsksForLocationAndAnswersThePage() {
        val activity = launch()
        val answers = mutableListOf<Boolean>()
        // Each answer checks that the page's origin is passed back unchanged and records whether
        // access was allowed.
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> assertEquals(base, origin); answers.add(allow) }

        webOf(activity).webChromeClient.onGeolocationPermissionsShowPrompt(base, callback)
        // A denial answers the prompt once, whatever value it carries, and offers location
        // settings.
        deny(activity, MainActivity.LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(1, answers.size)
        assertSettingsSnackbar(activity, R.string.location_permission_deny)

        webOf(activity).webChromeClient.onGeolocationPermissionsShowPrompt(base, callback)
        // waitFor allows the granted answer to arrive on a later main-thread pass instead of
        // inside the grant call.
        grant(activity, MainActivity.LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION)
        waitFor { answers.size == 2 }
    }

    @Test
    fun splashImageIsDownloadedForTheNextLaunch() {
        val backend = startBackend()
        try {
            // The image URL points at the backend's splash.png. The download ends with the file's
            // path stored in SPLASH_PATH, which waitFor polls.
            launch(Intent().putExtra("splashImageUrl", backend.baseUrl + "splash.png"))
            waitFor { !pref(PreferencesUtil.SPLASH_PATH).isNullOrEmpty() }
            val file = File(pref(PreferencesUtil.SPLASH_PATH)!!)
            // The file lands in cacheDir under the name splash.png, as in the URL, and is not
            // empty.
            assertEquals(File(app.cacheDir, "splash.png"), file)
            assertTrue(file.length() > 0)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun deepLinkUrlFollowsTheLinkType() {
        // Only the query matters here: type picks the page, and value1 and value2 fill the review
        // path.
        fun url(query: String) = DeepLinkUtil.getDeeplinkUrl(Uri.parse("bumfrica://open?$query"))
        assertEquals(base + "order", url("type=4"))
        // type=5 with both values gives HttpDefine.getReview("7", "9").
        assertEquals(base + "order/7/review/9", url("type=5&value1=7&value2=9"))
        // Without value2, type=5 falls back to the order page.
        assertEquals(base + "order", url("type=5&value1=7"))
        assertEquals(base + "coupon", url("type=6"))
        // When type is missing or not a number, a destination is returned unchanged.
        assertEquals("https://example.com/x", url("destination=https://example.com/x"))
        assertEquals("https://example.com/x", url("type=x&destination=https://example.com/x"))
        // type=1 with no destination gives null.
        assertNull(url("type=1"))
    }
}
