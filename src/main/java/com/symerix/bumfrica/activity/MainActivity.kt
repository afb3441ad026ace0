/*
 * Hosts the app's WebView: on create it picks the URL to show from the launch intent, attaches a
 * JavaScript bridge and custom clients, and binds itself and MainViewModel to the layout. The web
 * clients call back through ContractWebviewClient for page completion, swipe refresh, file chooser
 * and geolocation prompts. Those callbacks store the pending WebView callback in fields and hand
 * off to CameraUtil or LocationUtil, and the later permission or activity results complete the
 * stored callback. A deep-link destination is held until the first page finishes, then pushed to
 * the view model.
 */
package com.symerix.bumfrica.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import com.google.android.material.snackbar.Snackbar
import com.symerix.bumfrica.R
import com.symerix.bumfrica.databinding.ActivityMainBinding
import com.symerix.bumfrica.network.HttpDefine
import com.symerix.bumfrica.utils.CameraUtil
import com.symerix.bumfrica.utils.ImageDownloadUtil
import com.symerix.bumfrica.utils.LocationUtil
import com.symerix.bumfrica.viewmodel.MainViewModel
import com.symerix.bumfrica.web.ContractWebviewClient
import com.symerix.bumfrica.web.JavaScriptInterface
import com.symerix.bumfrica.web.WmpoChromeClient
import com.symerix.bumfrica.web.WmpoWebViewClient
import java.io.File

class MainActivity : AppCompatActivity(), ContractWebviewClient {

    /**
     * Request codes that route onRequestPermissionsResult and onActivityResult to either the
     * location branch or the file-chooser branch.
     */
    companion object {
        const val LOCATION_PERMISSION = 11
        const val CAMERA_PERMISSION = 12
        const val READ_EXTERNAL_STORAGE_PERMISSION = 13
    }

    private lateinit var dataBinding: ActivityMainBinding
    private val viewModel: MainViewModel by viewModels()

    /**
     * Pending file chooser callback; each exit path answers it with null or a Uri array and then
     * sets it to null, so the same callback is not answered twice.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Read by getResultUri as a fallback when the returned intent carries no data URI.
     */
    var currentPhotoPath: String? = null
    /**
     * Origin and callback from the last geolocation prompt, kept because the answer only arrives
     * later in a permission or activity result.
     */
    private var origin: String? = null
    private var callback: GeolocationPermissions.Callback? = null
    /**
     * Deep-link target waiting for the first onPageFinished; null once consumed or when none was
     * given.
     */
    private var destination: String? = null

    fun reloadUrl() = dataBinding.webView.reload()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // source가 카카오톡일 경우 webview에 전달할 destination 재설정
        intent?.data?.let {
            val scheme = it.scheme
            // Any scheme containing kakao takes only the destination query parameter; any other
            // link forwards its whole query, so query a=1 becomes HttpDefine.url +
            // "deep-link?a=1".
            if (scheme != null && scheme.contains("kakao")) {
                // takeIf yields null when isServiceUrl rejects the URL, so a foreign destination
                // causes no redirect at all.
                destination = it.getQueryParameter("destination")?.takeIf { url -> isServiceUrl(url) }
            } else {
                destination = HttpDefine.url + "deep-link?" + it.query
            }
        }

        // splash 이미지 요청
        intent.getStringExtra("splashImageUrl")?.let {
            if (it.isNotEmpty()) ImageDownloadUtil(this).downloadImage(it)
        }

        // Landing Url Parsing
        val landingUrl = intent.getStringExtra("landingUrl") ?: getString(R.string.url)

        // Set before the binding exists so the view model already holds the URL when the layout
        // binds vm below.
        viewModel.setLandingUrl(landingUrl)

        dataBinding = DataBindingUtil.setContentView<ActivityMainBinding>(
            this,
            R.layout.activity_main
        ).also {
            // javascript interface java 와 연결
            it.webView.addJavascriptInterface(JavaScriptInterface(this), "WMPO")

            // debuggable 빌드에서만 webView 디버깅 활성화
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

            // webView setting
            it.webView.settings.apply {
                textZoom = 100
                javaScriptEnabled = true
                domStorageEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                setGeolocationEnabled(true)
                // With multiple windows supported, WebView asks the chrome client to create new
                // windows instead of loading them in the current view.
                setSupportMultipleWindows(true)
            }

            // webView set client
            it.webView.webViewClient = WmpoWebViewClient(this, this)
            it.webView.webChromeClient = WmpoChromeClient(this)

            // The lifecycle owner lets observable values in the view model update the bound views;
            // executePendingBindings applies them now rather than on the next frame.
            it.lifecycleOwner = this
            it.ma = this
            it.vm = viewModel

            it.executePendingBindings()
        }
    }

    override fun onBackPressed() {
        val webView = dataBinding.webView

        // Back steps through web history first and leaves the activity only when there is none.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    /**
     * Runs after every page load; the first one with a pending destination replaces the landing
     * URL, and clearing destination keeps later loads from redirecting again.
     */
    override fun onPageFinished() {
        //  destination 이 존재하면 재설정
        if (!destination.isNullOrEmpty()) {
            viewModel.setLandingUrl(destination as String)
            destination = null
        }
    }

    override fun onSwipeRefreshEnabled(enabled: Boolean) {
        viewModel.isSwipeEnabled.value = enabled
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        // A chooser still pending is answered with null first so WebView is not left waiting, then
        // the new callback replaces it.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        // isCaptureEnabled tells CameraUtil whether to capture a photo; when params is null the
        // callback is stored but nothing is launched.
        fileChooserParams?.let { params ->
            CameraUtil(this).checkPermission(params.isCaptureEnabled)
        }
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        this.origin = origin
        this.callback = callback

        LocationUtil(this).checkPermission(origin, callback)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runtime permissions exist only from M, so on older versions this result is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        when (requestCode) {
            LOCATION_PERMISSION -> {
                // Check permission grant result
                for (grantResult in grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        when {
                            // When no rationale should be shown, as after a permanent denial, only
                            // the settings screen can grant it, so a Snackbar links there.
                            !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ->
                                permissionGrantSetting(Manifest.permission.ACCESS_FINE_LOCATION)
                        }
                        callback?.invoke(origin, true, false)
                        return
                    }
                }
                // Check location is enable
                LocationUtil(this).checkPermission(origin, callback)
            }
            // Both codes come from the file chooser; a denial answers the pending chooser with
            // null so the page can open another.
            CAMERA_PERMISSION, READ_EXTERNAL_STORAGE_PERMISSION -> {
                for (grantResult in grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        when {
                            requestCode == CAMERA_PERMISSION && !shouldShowRequestPermissionRationale(
                                Manifest.permission.CAMERA
                            ) ->
                                permissionGrantSetting(Manifest.permission.CAMERA)
                            requestCode == READ_EXTERNAL_STORAGE_PERMISSION && !shouldShowRequestPermissionRationale(
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) ->
                                permissionGrantSetting(Manifest.permission.READ_EXTERNAL_STORAGE)
                        }
                        filePathCallback?.onReceiveValue(null)
                        filePathCallback = null
                        return
                    }
                }
                // After a grant, capture is requested again only for the camera code, so a storage
                // grant retries the non-capture path.
                CameraUtil(this).checkPermission(requestCode == CAMERA_PERMISSION)
            }
        }
    }

    /**
     * Accepts url only when its scheme and host equal those of HttpDefine.url, ignoring case: a
     * matching host in upper case passes, a different host or http against https fails, and a base
     * without a host rejects everything.
     */
    private fun isServiceUrl(url: String): Boolean {
        val base = Uri.parse(HttpDefine.url)
        val target = Uri.parse(url)
        return base.host != null &&
            target.scheme.equals(base.scheme, ignoreCase = true) &&
            target.host.equals(base.host, ignoreCase = true)
    }

    private fun permissionGrantSetting(permission: String) {
        // Any permission other than location or camera, including READ_EXTERNAL_STORAGE, gets the
        // storage message.
        val message = when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> R.string.location_permission_deny
            Manifest.permission.CAMERA -> R.string.camera_permission_deny
            else -> R.string.external_storage_permission_deny
        }

        // The Snackbar stays until dismissed; its action opens this app's page in the system
        // settings.
        Snackbar.make(dataBinding.webView, message, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.permission_confirm) {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).let {
                    it.data = Uri.fromParts("package", packageName, null)
                    startActivity(it)
                }
            }
            .show()
    }

    /**
     * Results from the location settings screen and from the camera or picker activity arrive here
     * under the same request codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            LOCATION_PERMISSION -> {
                when (resultCode) {
                    RESULT_OK -> callback?.invoke(origin, true, false)
                    else -> callback?.invoke(origin, false, false)
                }
            }

            CAMERA_PERMISSION, READ_EXTERNAL_STORAGE_PERMISSION -> {
                // A cancel always answers null, and clearing the field keeps any later result from
                // reaching the old callback.
                if (resultCode == RESULT_CANCELED) {
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                    return
                }
                val intentUri = getResultUri(data)
                if (intentUri == null) {
                    filePathCallback?.onReceiveValue(null)
                } else {
                    filePathCallback?.onReceiveValue(arrayOf(intentUri))
                }
                filePathCallback = null
            }
        }
    }

    /**
     * Prefers the returned intent's data URI from a picked file; otherwise builds a content URI
     * for currentPhotoPath through FileProvider, whose authority must match the provider declared
     * in the manifest; returns null if neither exists.
     */
    private fun getResultUri(data: Intent?): Uri? {
        // Check that the response data is valid
        if (data != null && !data.dataString.isNullOrEmpty())
            return Uri.parse(data.dataString)

        // Otherwise, if we had a saved image filename, use that
        return if (currentPhotoPath == null) {
            null
        } else FileProvider.getUriForFile(
            this,
            getString(R.string.file_provider_authorities),
            File(currentPhotoPath!!)
        )
    }
}
