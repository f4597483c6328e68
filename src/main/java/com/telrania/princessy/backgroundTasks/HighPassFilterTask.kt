/*
 * Runs AmniXSkinSmooth over one bitmap on a background thread and reports the result to an
 * optional Callback on the main thread.
 */
package com.telrania.princessy.backgroundTasks

import android.graphics.Bitmap
import android.os.AsyncTask

import com.amnix.skinsmoothness.AmniXSkinSmooth

class HighPassFilterTask(private val forWhiteness: Boolean, private val range: Float, private val callback: Callback?) : AsyncTask<Bitmap, Void, Bitmap>() {

    override fun doInBackground(vararg params: Bitmap): Bitmap {
        val amniXSkinSmooth = AmniXSkinSmooth.d()
        amniXSkinSmooth.h(params[0], false)
        amniXSkinSmooth.e()
        // Example: forWhiteness true with range 0.4 skips f and passes 0.4 to g, while false
        // passes 0.4 to f and 1f to g.
        if (!forWhiteness) amniXSkinSmooth.f(range)
        amniXSkinSmooth.g(if (forWhiteness) range else 1f)
        val bitmap = amniXSkinSmooth.c()
        amniXSkinSmooth.i()
        return bitmap
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)
        // A null result counts as failure, and with no callback either outcome is dropped.
        if (bitmap == null)
            callback?.onProcessingFailed()
        else
            callback?.onProcessingFinished(bitmap)
    }

    interface Callback {
        fun onProcessingFinished(bitmap: Bitmap)
        fun onProcessingFailed()
    }
}
