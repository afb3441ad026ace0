/*
 * Holds the activity_splash image view and a SplashViewModel reference; a binding run changes
 * nothing.
 */
package com.symerix.bumfrica.databinding

import android.view.View
import android.widget.ImageView
import androidx.databinding.ViewDataBinding
import com.symerix.bumfrica.R
import com.symerix.bumfrica.viewmodel.SplashViewModel

// Binding of layout/activity_splash: no expressions; SplashActivity fills ivSplash itself.
class ActivitySplashBinding(root: View) : ViewDataBinding(root) {
    val ivSplash = root.findViewById<ImageView>(R.id.ivSplash)!!
    /**
     * Only stored; executeBindings never reads it.
     */
    var vm: SplashViewModel? = null

    override fun executeBindings() {}
}
