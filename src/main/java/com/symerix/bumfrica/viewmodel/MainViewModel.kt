/*
 * Holds the main screen's URL to load and whether pull-to-refresh is on; refresh starts enabled.
 */
package com.symerix.bumfrica.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {
    // activity_main 의 binding 이 바뀔 때마다 webView 에 load 한다
    val landingUrl = MutableLiveData<String>()
    val isSwipeEnabled = MutableLiveData(true)

    fun setLandingUrl(url: String) {
        landingUrl.value = url
    }
}
