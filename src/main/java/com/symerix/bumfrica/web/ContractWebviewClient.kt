/*
 * Callbacks that the WebView clients and the page bridge hand to the hosting screen. File and
 * location requests must be answered through the callbacks passed in.
 */
package com.symerix.bumfrica.web

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

interface ContractWebviewClient {
    fun onPageFinished()

    fun onSwipeRefreshEnabled(enabled: Boolean)

    fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    )

    fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?)
}
