/*
 * Downloads an image with Glide, saves it in the app cache as splash.gif or splash.png, and stores
 * the file path under PreferencesUtil.SPLASH_PATH. downloadImage picks the GIF or the bitmap
 * pipeline from the URL's extension. Both targets write the file and save the path only when
 * loading succeeds, so after a failed load the stored path keeps its previous value.
 */
package com.symerix.bumfrica.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.nio.ByteBuffer

class ImageDownloadUtil(private val context: Context) {

    fun downloadImage(url: String) {
        // The text after the last dot decides the type, case-sensitively: "a.gif" takes the GIF
        // path, while "a.GIF" or "a.gif?v=1" take the PNG path.
        val fileType = when (url.split(".").last()) {
            "gif" -> { "gif" }
            else  -> { "png" }
        }

        if(fileType.equals("gif")) {
            Glide.with(context)
                .asGif()
                .load(url)
                .centerCrop()
                .into(object : CustomTarget<GifDrawable>() {
                    override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {
                        val file = File(context.cacheDir.path, "splash.${fileType}")
                        file.createNewFile()

                        file.outputStream().use {
                            resource.buffer.let { data ->
                                val bytes = ByteArray(data.capacity())
                                (data.duplicate().clear() as ByteBuffer).get(bytes)
                                it.write(bytes, 0, bytes.size)
                            }
                        }
                        PreferencesUtil.setPreferenceString(context, PreferencesUtil.SPLASH_PATH, file.path)
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {}

                })
        }
        else {
            Glide.with(context)
                .asBitmap()
                .load(url)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(object : CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val file = File(context.cacheDir.path, "splash.${fileType}")
                        // If the file already exists, createNewFile returns false, but
                        // outputStream truncates it, so the previous splash is overwritten.
                        file.createNewFile()

                        file.outputStream().use {
                            resource.compress(Bitmap.CompressFormat.PNG, 100, it)
                        }
                        PreferencesUtil.setPreferenceString(context, PreferencesUtil.SPLASH_PATH, file.path)
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {}

                })
        }
    }
}
