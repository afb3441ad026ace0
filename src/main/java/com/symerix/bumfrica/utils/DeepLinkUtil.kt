/*
 * Maps a deep-link URI to the URL to open: types 4, 5 and 6 select HttpDefine pages, and any other
 * type returns the destination parameter, or null when it is empty.
 */
package com.symerix.bumfrica.utils

import android.net.Uri
import com.symerix.bumfrica.network.HttpDefine

class DeepLinkUtil {
    companion object {
        fun getDeeplinkUrl(uri: Uri) : String? {
            val destination: String? = uri.getQueryParameter("destination")
            // A missing or non-numeric type becomes 0, which takes the destination branch.
            val type: Int = uri.getQueryParameter("type")?.toIntOrNull() ?: 0
            val value1 = uri.getQueryParameter("value1")
            val value2 = uri.getQueryParameter("value2")

            return when(type) {
                4 -> HttpDefine.getOrder()
                // For example, type=5 with only value1 set yields the order URL, not a review URL.
                5 -> if(!value1.isNullOrEmpty() && !value2.isNullOrEmpty()) HttpDefine.getReview(value1, value2) else HttpDefine.getOrder()
                6 -> HttpDefine.getCoupon()
                else -> if(destination.isNullOrEmpty()) null else destination
            }
        }
    }
}
