/*
 * Gathers what the splash needs. The push token is fetched once, when the model is created, and is
 * published only if the fetch succeeds. Init requests run in viewModelScope, which stops them when
 * the model is cleared and lets them set LiveData values on the main thread. A thrown error goes
 * to throwable instead of a result. splashEnd turns true only through setSplashEnd.
 */
package com.symerix.bumfrica.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.symerix.bumfrica.network.InitApi
import com.symerix.bumfrica.network.InitResponse
import com.symerix.bumfrica.utils.ResultCodeUtil
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class SplashViewModel @Inject constructor(private val initApi: InitApi) : ViewModel() {
    val fcmToken = MutableLiveData<String>()
    val responseResult = MutableLiveData<InitResponse>()
    val throwable = MutableLiveData<Throwable>()
    val token = MutableLiveData<String>()
    val landingUrl = MutableLiveData<String>()
    val splashImageUrl = MutableLiveData<String>()
    val splashEnd = MutableLiveData(false)

    init {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken.value = it }
    }

    fun setSplashEnd() {
        splashEnd.value = true
    }

    fun requestInit(uuid: String, fcmToken: String) {
        viewModelScope.launch {
            val result = try {
                initApi.init(uuid, fcmToken)
            } catch (e: Exception) {
                throwable.value = e
                return@launch
            }
            responseResult.value = result
            // On a non-200 code only responseResult changes. Null fields leave their LiveData as
            // they were.
            if (result.resultCode == ResultCodeUtil.SUCCESS) {
                result.token?.let { token.value = it }
                result.splashImageUrl?.let { splashImageUrl.value = it }
                result.landingUrl?.let { landingUrl.value = it }
            }
        }
    }
}
