/*
 * Builds service URLs by appending paths to R.string.url, which is read on every access.
 */
package com.symerix.bumfrica.network

import com.symerix.bumfrica.CommonContext
import com.symerix.bumfrica.R

object HttpDefine {
    // 서비스 기본 URL (R.string.url)
    val url: String
        get() = CommonContext.getContext().getString(R.string.url)

    fun getOrder() = url + "order"

    /**
     * Example: ("7", "9") gives url + "order/7/review/9".
     */
    fun getReview(value1: String, value2: String) = url + "order/$value1/review/$value2"

    fun getCoupon() = url + "coupon"
}
