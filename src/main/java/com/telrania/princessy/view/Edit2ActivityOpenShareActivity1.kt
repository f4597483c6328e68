package com.telrania.princessy.view

import android.content.Intent
import android.graphics.Bitmap

import com.telrania.princessy.R

import java.io.File

import kotlin.jvm.internal.Lambda

/**
 * Hands the result to FinalActivity through its static fields, then opens it with the image path.
 * The Boolean argument is ignored.
 */
internal class Edit2ActivityOpenShareActivity1(val mFile: File?, val mFinalBitmap: Bitmap?, val activity: Edit2Activity, val path: String): Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // A null file or bitmap leaves whatever FinalActivity already held.
        if (mFile != null){
            FinalActivity.isfile = mFile
        }
        if (mFinalBitmap != null){
            FinalActivity.sharebitmap = mFinalBitmap
        }
        activity.startActivity(
            Intent(activity, FinalActivity::class.java)
                .putExtra(activity.getString(R.string.text_image_path), path)
        )
        // Finishing removes this editor from the back stack, so going back from FinalActivity does
        // not return here.
        activity.finish()
    }
}
