/*
 * Shows the first-launch permission notice as an alert with a single confirm button, and passes
 * its dismissal to the host activity when that activity implements
 * DialogInterface.OnDismissListener.
 */
package com.symerix.bumfrica.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.symerix.bumfrica.R

// 최초 실행 시 앱이 사용하는 권한(위치, 카메라, 저장공간) 안내
class PermissionDialogFragment : DialogFragment() {

    /**
     * With a null listener, a tap only triggers the alert's own dismiss, which still reaches
     * onDismiss below.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.permission_title)
            .setMessage(R.string.permission_message)
            .setPositiveButton(R.string.permission_confirm, null)
            .create()

    // 닫히면 activity (SplashActivity.onDismiss) 에 알린다
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? DialogInterface.OnDismissListener)?.onDismiss(dialog)
    }
}
