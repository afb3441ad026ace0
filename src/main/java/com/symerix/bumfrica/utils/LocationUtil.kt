/*
 * Answers a WebView geolocation prompt after checking location permission and whether device
 * settings satisfy a high-accuracy request. checkPermission stores origin and callback in fields,
 * so that checkLocation, which is public, can answer the same prompt when called later. When
 * permission is missing, it only requests it and returns without answering; when origin is null,
 * nothing happens.
 */
package com.symerix.bumfrica.utils

import android.Manifest
import android.app.Activity
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.GeolocationPermissions
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.symerix.bumfrica.activity.MainActivity

class LocationUtil(private val activity: Activity) {
    private var origin: String? = null
    private var callback: GeolocationPermissions.Callback? = null

    fun checkPermission(origin: String?, callback: GeolocationPermissions.Callback?) {
        this.origin = origin
        this.callback = callback

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            origin?.also {
                checkLocation()
            }
        }
        else if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            origin?.also {
                checkLocation()
            }
        }
        else {
            activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MainActivity.LOCATION_PERMISSION)
        }
    }

    fun checkLocation() {
        val request: LocationRequest = LocationRequest.create()

        // Intervals are in milliseconds (10 s, fastest 5 s). The request only describes what the
        // settings check tests; no location updates are requested here.
        request.interval = 10000
        request.fastestInterval = 5000
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        LocationServices.getSettingsClient(activity)
            .checkLocationSettings(
                LocationSettingsRequest.Builder()
                    .addLocationRequest(request)
                    .build()
            )
            .apply {
                addOnSuccessListener {
                    // Grants the origin and asks the WebView not to retain the decision.
                    callback?.invoke(origin, true, false)
                }
                addOnFailureListener {
                    when(it) {
                        is ResolvableApiException -> {
                            try {
                                // Shows the system dialog for changing settings. The callback is
                                // not invoked on this path, and the outcome reaches the activity
                                // under LOCATION_PERMISSION.
                                it.startResolutionForResult(activity, MainActivity.LOCATION_PERMISSION)
                            }
                            catch (sendEx: IntentSender.SendIntentException) {
                                callback?.invoke(origin, true, false)
                            }
                        }
                        else -> {
                            // Any other failure still grants the origin.
                            callback?.invoke(origin, true, false)
                        }
                    }
                }
            }
    }
}
