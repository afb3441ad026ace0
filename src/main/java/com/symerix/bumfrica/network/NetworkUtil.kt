/*
 * Checks whether the device has a usable network and, when it does not, shows a blocking
 * retry/finish dialog. isConnectNetwork chooses a path by API level: from M it inspects the
 * transports of the active network, and below M it reads the type of the legacy active
 * NetworkInfo. Failing paths hand off to networkError, which shows the dialog and returns false at
 * once. The caller therefore gets false immediately, and the positive or negative callback runs
 * later, only when the user taps a button.
 */
package com.symerix.bumfrica.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.symerix.bumfrica.R

class NetworkUtil {
    companion object {
        fun isConnectNetwork(context: Context, positive: () -> Unit, negative: () -> Unit) : Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(cm != null) {
                    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                    if (capabilities != null) {
                        // Returns true for Wi-Fi, cellular or Ethernet. When capabilities exist
                        // but report none of these, false is returned here directly and no dialog
                        // is shown.
                        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    }
                }
            }
            else {
                if(cm != null) {
                    val networkInfo: NetworkInfo = cm.activeNetworkInfo ?: return networkError(
                        context,
                        positive,
                        negative
                    )

                    // Below M only Wi-Fi and mobile count, so any other type, such as Ethernet,
                    // falls through to the error dialog.
                    if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                        return true
                    } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                        return true
                    }
                }
            }

            return networkError(context, positive, negative)
        }

        private fun networkError(context: Context, positive: () -> Unit, negative: () -> Unit): Boolean {
            AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.network_error))
                .setCancelable(false)
                .setPositiveButton(R.string.network_retry) { dialog, _ ->
                    positive()
                    dialog.cancel()
                }
                .setNegativeButton(R.string.network_finish) { dialog, _ ->
                    negative()
                    dialog.cancel()
                }
                .show()
                .setCanceledOnTouchOutside(false)

            return false
        }
    }
}
