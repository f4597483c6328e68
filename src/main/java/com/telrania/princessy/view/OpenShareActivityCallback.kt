/*
 * Runs as a function taking a Boolean, so it fits wherever a (Boolean) -> Unit callback is
 * expected, carrying the saved file, bitmap, editor and path it was built with.
 */
package com.telrania.princessy.view

import android.content.Intent
import android.graphics.Bitmap

import com.telrania.princessy.R

import java.io.File

/**
 * Hands the result to FinalActivity through its static fields, then opens it with the image path.
 * The Boolean argument is ignored.
 */
internal class OpenShareActivityCallback(val mFile: File?, val mFinalBitmap: Bitmap?, val activity: Edit2Activity, val path: String): (Boolean) -> Unit {
    override fun invoke(adShown: Boolean) {
        // A null file or bitmap leaves whatever FinalActivity already held.
        if (mFile != null){
            FinalActivity.shareFile = mFile
        }
        if (mFinalBitmap != null){
            FinalActivity.sharebitmap = mFinalBitmap
        }
        // The extra key is the string resource text_image_path, so the reader must look up the
        // same resource.
        activity.startActivity(
            Intent(activity, FinalActivity::class.java)
                .putExtra(activity.getString(R.string.text_image_path), path)
        )
        // Finishing removes this editor from the back stack, so going back from FinalActivity does
        // not return here.
        activity.finish()
    }
}
