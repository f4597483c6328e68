/*
 * Loads a URL into a Bitmap through Glide and reports it to a single callback, which gets the
 * bitmap on success or null on failure.
 */
package com.telrania.princessy.network.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class ImageUtils {

    fun getImageUsingGlide(url: String, context: Context, callback: (bitmap: Bitmap?) -> Unit) {
        Glide.with(context).asBitmap().load(url)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                       callback(resource)
                    }

                    // Failure is reported as null rather than through a separate error path, so
                    // callers must check the bitmap before using it.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        callback(null)
                    }
                })
    }
}
