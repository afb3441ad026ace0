/*
 * At process start, stores the application context for CommonContext, initializes Firebase with
 * the debug App Check provider, and on Android O and later registers a high-importance
 * notification channel whose id and name come from string resources.
 */
package com.symerix.bumfrica

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class SymerixApplication : Hilt_SymerixApplication() {

    override fun onCreate() {
        super.onCreate()

        // init context
        CommonContext.initialize(applicationContext)

        // firebase init
        FirebaseApp.initializeApp(this)
        // App Check is installed after initializeApp because getInstance resolves the default
        // Firebase app, which must already exist.
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
            DebugAppCheckProviderFactory.getInstance()
        )

        // Notification Channel 설정 (Android O 버전 이상)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel =
                NotificationChannel(
                    getString(R.string.firebase_channel_id),
                    getString(R.string.firebase_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
                )
            channel.apply {
                setShowBadge(true)
                enableVibration(true)
                // The pattern alternates off and on durations in milliseconds: wait 100, vibrate
                // 200, wait 100, vibrate 200.
                vibrationPattern = longArrayOf(100, 200, 100, 200)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                enableLights(true)
                lightColor = Color.GREEN
            }
            // Channel settings are fixed once created; calling this again with the same id on
            // later launches only updates name and description, not these vibration or light
            // settings.
            notificationManager.createNotificationChannel(channel)
        }
    }
}
