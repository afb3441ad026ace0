/*
 * Turns an init result code other than 200 into an alert showing the server's message, which
 * finishes the activity when confirmed.
 */
package com.symerix.bumfrica.utils

import android.app.Activity
import com.symerix.bumfrica.network.InitResponse

class ResultCodeUtil {
    companion object {
        const val SUCCESS = 200

        // 성공이 아니면 서버 메시지를 보여주고, 확인 시 화면을 닫는다
        fun setResult(activity: Activity, result: InitResponse) {
            // A success returns without any UI.
            if (result.resultCode != SUCCESS) {
                ErrorUtil.showErrorMessage(activity, result.message) {
                    activity.finish()
                }
            }
        }
    }
}
