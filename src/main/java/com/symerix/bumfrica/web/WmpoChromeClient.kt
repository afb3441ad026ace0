/*
 * Passes the WebView's file-chooser and geolocation prompts to the contract, which answers the
 * page later through the given callbacks.
 */
package com.symerix.bumfrica.web

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class WmpoChromeClient(private val contract: ContractWebviewClient) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // 선택 결과는 나중에 filePathCallback 으로 전달한다
        contract.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        // True tells WebView the request was taken, so the callback must then be invoked once,
        // with null on cancel.
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        contract.onGeolocationPermissionsShowPrompt(origin, callback)
    }
}
