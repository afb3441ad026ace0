/*
 * Retrofit turns this into a form POST to api/init under the base URL, and Gson fills InitResponse
 * from the reply; fields the reply leaves out stay null, or 0 for resultCode.
 */
package com.symerix.bumfrica.network

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

data class InitResponse(
    val resultCode: Int,
    val message: String?,
    val token: String?,
    val landingUrl: String?,
    val splashImageUrl: String?
)

interface InitApi {
    // 기기 등록: UUID 와 push token 을 보내고 token, landing URL, splash 이미지 URL 을 받는다
    @FormUrlEncoded
    @POST("api/init")
    suspend fun init(@Field("uuid") uuid: String, @Field("fcmToken") fcmToken: String): InitResponse
}
