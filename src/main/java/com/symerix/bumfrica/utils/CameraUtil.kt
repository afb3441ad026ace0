/*
 * Starts either a camera capture or a gallery pick for the host activity, asking for the needed
 * runtime permission first. checkPermission picks the source, and when permission is missing it
 * only requests it and returns, so nothing is launched in that call. For capture, createImageFile
 * makes a file and records its path on MainActivity, and the intent passes that file's
 * FileProvider URI so the camera writes the full image there. Results come back to the activity
 * under the MainActivity request-code constants.
 */
package com.symerix.bumfrica.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.symerix.bumfrica.R
import com.symerix.bumfrica.activity.MainActivity
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CameraUtil(private val activity: Activity) {

    fun checkPermission(isCaptureEnabled: Boolean) {

        if(isCaptureEnabled) {
            // Below M, permissions are granted at install time, so no runtime check is made.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                dispatchTakePictureIntent()
            }
            else if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent()
            }
            else {
                activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), MainActivity.CAMERA_PERMISSION)
            }
        }
        else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                galleryIntent()
            }
            else if(activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                galleryIntent()
            }
            else {
                activity.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), MainActivity.READ_EXTERNAL_STORAGE_PERMISSION)
            }
        }
    }

    private fun dispatchTakePictureIntent() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (intent.resolveActivity(activity.packageManager) != null) {
            // An IOException while making the file leaves file null, and then no intent is
            // started.
            val file: File? = try { createImageFile() }
            catch (e: IOException) { null }

            file?.also {
                val photoUri: Uri = FileProvider.getUriForFile(
                    activity,
                    activity.getString(R.string.file_provider_authorities),
                    it
                )
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                activity.startActivityForResult(intent, MainActivity.CAMERA_PERMISSION)
            }
        }
    }

    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File? = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        // createTempFile inserts random characters between prefix and suffix, so two captures in
        // the same second still get distinct names. A null storageDir makes it fall back to the
        // default temp directory.
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir).apply {
            if(activity is MainActivity) {
                activity.currentPhotoPath = absolutePath
            }
        }
    }

    private fun galleryIntent() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }

        activity.startActivityForResult(intent, MainActivity.READ_EXTERNAL_STORAGE_PERMISSION)
    }
}
