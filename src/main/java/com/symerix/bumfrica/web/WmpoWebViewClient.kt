/*
 * Tells the contract each time the WebView finishes loading a page, after the default handling has
 * run.
 */
package com.symerix.bumfrica.web

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

class WmpoWebViewClient(
    private val context: Context,
    private val contract: ContractWebviewClient
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        contract.onPageFinished()
    }
}
