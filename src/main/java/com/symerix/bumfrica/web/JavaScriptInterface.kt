/*
 * Lets page script switch pull-to-refresh. The call reaches the activity only if it implements
 * ContractWebviewClient; otherwise it does nothing.
 */
package com.symerix.bumfrica.web

import android.app.Activity
import android.webkit.JavascriptInterface

// 웹 페이지에서 WMPO.<method>() 로 호출한다 (WebView 의 스레드에서 불리므로 UI 스레드로 넘긴다)
class JavaScriptInterface(private val activity: Activity) {

    @JavascriptInterface
    fun setSwipeRefreshEnabled(enabled: Boolean) {
        activity.runOnUiThread {
            (activity as? ContractWebviewClient)?.onSwipeRefreshEnabled(enabled)
        }
    }
}
