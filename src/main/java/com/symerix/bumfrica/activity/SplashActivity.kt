/*
 * Shows a splash image and opens MainActivity once two things are both true: the splash has ended
 * and the view model has supplied a landing URL. The splash ends when a GIF has played once, or 2
 * seconds after a still image is set. When the view model emits an FCM token, the activity checks
 * the network and asks the view model to initialise with a stored device UUID. While the stored
 * permission flag is 0, a landing URL opens a permission dialog instead of navigating, and
 * onDismiss then sets the flag to 1 and navigates. Other observers store the token, pass on result
 * codes and finish the activity on error.
 */
package com.symerix.bumfrica.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.viewModelScope
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.symerix.bumfrica.R
import com.symerix.bumfrica.databinding.ActivitySplashBinding
import com.symerix.bumfrica.fragment.PermissionDialogFragment
import com.symerix.bumfrica.network.NetworkUtil
import com.symerix.bumfrica.utils.ErrorUtil
import com.symerix.bumfrica.utils.PreferencesUtil
import com.symerix.bumfrica.utils.ResultCodeUtil
import com.symerix.bumfrica.viewmodel.SplashViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint(AppCompatActivity::class)
class SplashActivity : Hilt_SplashActivity(),
    DialogInterface.OnDismissListener {
    internal val viewmodel: SplashViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any observer is registered, so the user-agent string is already in
        // preferences before the view model can send the init request.
        setUserAgent()
        DataBindingUtil.setContentView<ActivitySplashBinding>(this, R.layout.activity_splash).apply {
            lifecycleOwner = this@SplashActivity
            vm = viewmodel
            // Applies the vm binding at once rather than on the next frame.
            executePendingBindings()

            // A stored path replaces the bundled splash image; null or empty falls back to the
            // resource.
            val path = PreferencesUtil.getPreferenceString(this@SplashActivity, PreferencesUtil.SPLASH_PATH)
            if(path.isNullOrEmpty()) {
                val typedValue = TypedValue()
                // With resolveRefs true, typedValue.string holds the resolved file path of the
                // drawable, so its name decides between the GIF loader and a plain image.
                resources.getValue(R.drawable.ic_img_splash, typedValue, true)
                if(typedValue.string.toString().contains("gif")) {
                    Glide.with(this@SplashActivity)
                        .asGif()
                        .load(R.drawable.ic_img_splash).centerCrop()
                        .listener(object: RequestListener<GifDrawable> {
                            override fun onResourceReady(
                                resource: GifDrawable?,
                                model: Any?,
                                target: Target<GifDrawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // One loop makes the animation finish, which fires onAnimationEnd
                                // and ends the splash; with endless looping the splash would never
                                // end here.
                                resource?.setLoopCount(1)
                                val callback = object : Animatable2Compat.AnimationCallback() {
                                    override fun onAnimationEnd(drawable: Drawable?) {
                                        viewmodel.setSplashEnd()
                                        super.onAnimationEnd(drawable)
                                    }
                                }
                                resource?.registerAnimationCallback(callback)
                                // Returning false lets Glide still put the drawable into ivSplash.
                                return false
                            }
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<GifDrawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                return false
                            }
                        })
                        .into(ivSplash)
                } else {
                    ivSplash.setImageResource(R.drawable.ic_img_splash)
                    // A still image has no end event, so a fixed 2000 ms timer ends the splash; it
                    // runs in the view model's scope, not this activity's.
                    viewmodel.viewModelScope.launch {
                        delay(2000L)
                        viewmodel.setSplashEnd()
                    }
                }
            } else {
                // Any occurrence of "gif" in the path counts, e.g. "/files/splash.gif" takes the
                // GIF branch.
                if(path.contains("gif")) {
                    Glide.with(this@SplashActivity)
                        .asGif()
                        .load(path).centerCrop()
                        .listener(object: RequestListener<GifDrawable> {
                            override fun onResourceReady(
                                resource: GifDrawable?,
                                model: Any?,
                                target: Target<GifDrawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                resource?.setLoopCount(1)
                                val callback = object : Animatable2Compat.AnimationCallback() {
                                    override fun onAnimationEnd(drawable: Drawable?) {
                                        viewmodel.setSplashEnd()
                                        super.onAnimationEnd(drawable)
                                    }
                                }
                                resource?.registerAnimationCallback(callback)
                                return false
                            }
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<GifDrawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // A stored GIF that can't be loaded has no animation end, so the splash ends here.
                                viewmodel.setSplashEnd()
                                return false
                            }
                        })
                        .into(ivSplash)
                } else {
                    Glide.with(this@SplashActivity)
                        .asBitmap()
                        .centerCrop()
                        .load(path).centerCrop()
                        .into(ivSplash)
                    // The timer starts without waiting for the bitmap load, so the splash ends
                    // after 2 s even if loading is slow or fails.
                    viewmodel.viewModelScope.launch {
                        delay(2000L)
                        viewmodel.setSplashEnd()
                    }
                }
            }
        }

        viewmodel.responseResult.observe(this) {
            ResultCodeUtil.setResult(this, it)
        }

        viewmodel.throwable.observe(this) {
            // Passes finish as the callback, so this screen closes instead of waiting on an init
            // that failed.
            ErrorUtil.showErrorMessage(this, null) {
                finish()
            }
        }

        viewmodel.token.observe(this) {
            PreferencesUtil.setPreferenceString(this, PreferencesUtil.TOKEN, it)
        }

        viewmodel.landingUrl.observe(this) {
            // Flag 0 means the permission dialog has not been dismissed yet; navigation is left to
            // onDismiss.
            if(PreferencesUtil.getPreferenceInt(this@SplashActivity, PreferencesUtil.PERMISSION_DIALOG) == 0) {
                // 퍼미션 요청 다이얼로그
                val permissionDialog = PermissionDialogFragment().apply {
                    isCancelable = false
                }
                permissionDialog.show(supportFragmentManager, "Permission")
            } else {
                // Whichever of landingUrl and splashEnd comes second triggers navigation. Example:
                // the URL arrives at 1 s, splashEnd is still false, so nothing happens; at 2 s the
                // splashEnd observer navigates.
                if (viewmodel.splashEnd.value == true) goMain(it)
            }
        }

        viewmodel.splashEnd.observe(this) {
            if(it) {
                val landingUrl = viewmodel.landingUrl.value
                // The flag check keeps the splash from leaving while the permission dialog still
                // has to be shown or dismissed.
                if(landingUrl != null && PreferencesUtil.getPreferenceInt(this, PreferencesUtil.PERMISSION_DIALOG) > 0) {
                    goMain(landingUrl)
                }
            }
        }


        viewmodel.fcmToken.observe(this) {
            // requestInit is called here when isConnectNetwork returns true; the positive and
            // negative lambdas handle the other outcomes, by calling requestInit or finishing the
            // activity.
            NetworkUtil.isConnectNetwork(this,
                positive = {
                    viewmodel.requestInit(getUUID(), it)
                },
                negative = {
                    finish()
                }
            ).also { isConnect ->
                if (isConnect) viewmodel.requestInit(getUUID(), it)
            }
        }
    }

    private fun goMain(landingUrl: String) {
        val intent = Intent(this, MainActivity::class.java)
        // The splash image URL is added only if the view model has one; landingUrl is always
        // passed.
        viewmodel.splashImageUrl.value?.let {
            intent.putExtra("splashImageUrl", it)
        }
        intent.putExtra("landingUrl", landingUrl)
        startActivity(intent)
        // Finishing keeps the splash out of the back stack, and overridePendingTransition(0,0)
        // turns off the switch animation.
        finish()
        overridePendingTransition(0,0)
    }

    private fun setUserAgent() {
        val userAgent = PreferencesUtil.getPreferenceString(this, PreferencesUtil.USER_AGENT)
        // The user agent is built once and then reused from preferences, so later app updates do
        // not change the stored value.
        if (userAgent.isNullOrEmpty()) {
            packageManager.getPackageInfo(this.packageName, 0)
                .also { info ->
                    val value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        "CuppingPlus/${info.versionName} (${info.packageName}; build:${info.longVersionCode.toInt()}; Android ${Build.VERSION.RELEASE}) Retrofit2/2.4.0"
                    else
                        "CuppingPlus/${info.versionName} (${info.packageName}; build:${info.versionCode}; Android ${Build.VERSION.RELEASE}) Retrofit2/2.4.0"
                    PreferencesUtil.setPreferenceString(this, PreferencesUtil.USER_AGENT, value)
                }
        }
    }

    /**
     * Returns a UUID that is made once, stored in preferences and reused on later launches, so
     * every init request sends the same id.
     */
    fun getUUID(): String {
        var uuid: String? = PreferencesUtil.getPreferenceString(this, PreferencesUtil.UUID)
        if(uuid.isNullOrEmpty()) {
            uuid = UUID.randomUUID().toString()
            PreferencesUtil.setPreferenceString(this, PreferencesUtil.UUID, uuid)
        }
        return uuid
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // Setting the flag to 1 makes later landingUrl and splashEnd events navigate directly. If
        // no landing URL exists yet, the landingUrl observer will navigate when one arrives, but
        // only if the splash has ended.
        PreferencesUtil.setPreferenceInt(this, PreferencesUtil.PERMISSION_DIALOG, 1)
        viewmodel.landingUrl.value?.let {
            goMain(it)
        }
    }

}
