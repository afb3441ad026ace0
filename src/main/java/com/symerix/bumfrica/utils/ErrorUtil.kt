/*
 * Shows an error dialog that cannot be dismissed, with one button that runs the given function and
 * then closes it; a null message falls back to the service_error string resource.
 */
package com.symerix.bumfrica.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.symerix.bumfrica.R

class ErrorUtil {
    companion object {
        fun showErrorMessage(context: Context, message: String?, function: () -> Unit) {
            AlertDialog.Builder(context)
                .setMessage(message ?: context.getString(R.string.service_error))
                .setCancelable(false)
                .setPositiveButton("확인") { dialog, _ ->
                    function()
                    dialog.cancel()
                }
                .show()
                .setCanceledOnTouchOutside(false)
        }

    }
}
