/*
 * Connects MainViewModel's LiveData and MainActivity to the activity_main views, but only when
 * executeBindings runs after a lifecycleOwner has been set.
 */
package com.symerix.bumfrica.databinding

import android.view.View
import android.webkit.WebView
import androidx.databinding.ViewDataBinding
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.symerix.bumfrica.R
import com.symerix.bumfrica.activity.MainActivity
import com.symerix.bumfrica.viewmodel.MainViewModel

// Binding of layout/activity_main: the WebView loads vm.landingUrl, vm.isSwipeEnabled enables the
// SwipeRefreshLayout, and pulling it calls ma.reloadUrl().
class ActivityMainBinding(root: View) : ViewDataBinding(root) {
    val swipeRefreshLayout = root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!
    val webView = root.findViewById<WebView>(R.id.webView)!!
    var ma: MainActivity? = null
    var vm: MainViewModel? = null

    override fun executeBindings() {
        // Without an owner nothing is observed or wired. Each call adds fresh observers and
        // replaces the refresh listener.
        val owner = lifecycleOwner ?: return
        vm?.landingUrl?.observe(owner) { webView.loadUrl(it) }
        vm?.isSwipeEnabled?.observe(owner) { swipeRefreshLayout.isEnabled = it }
        swipeRefreshLayout.setOnRefreshListener {
            ma?.reloadUrl()
            // Clears the spinner right after asking for the reload, not when the page finishes.
            swipeRefreshLayout.isRefreshing = false
        }
    }
}
