/*
 * Gives Hilt one app-wide InitApi built on an OkHttp client that sets every request's User-Agent,
 * with Retrofit converting replies through Gson.
 */
package com.symerix.bumfrica.network

import android.content.Context
import com.symerix.bumfrica.utils.PreferencesUtil
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    @Provides
    @Singleton
    fun provideInitApi(@ApplicationContext context: Context): InitApi {
        // 요청마다 SplashActivity 가 저장한 USER_AGENT 를 싣는다
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val userAgent = PreferencesUtil.getPreferenceString(context, PreferencesUtil.USER_AGENT)
            // The preference is read on each request, so a value stored after this singleton is
            // built still applies; an absent value is sent as an empty header.
            chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent.orEmpty()).build())
        }.build()
        // HttpDefine.url is read once here and fixed for the singleton's life; Retrofit rejects a
        // base URL whose path lacks a trailing '/'.
        return Retrofit.Builder()
            .baseUrl(HttpDefine.url)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(InitApi::class.java)
    }
}
