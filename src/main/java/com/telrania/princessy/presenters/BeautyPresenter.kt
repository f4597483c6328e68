/*
 * Presenter that runs image filter and save tasks and reports progress, results and failures to
 * its View. Each operation shows a progress dialog first and its callback dismisses it. The filter
 * methods cancel any still-running filter task before starting a new one, so only the newest
 * filter request is tracked. onDestroy should be called when the screen goes away so tracked tasks
 * are cancelled and the dialog is closed.
 */
package com.telrania.princessy.presenters

import android.content.Context
import android.graphics.Bitmap
import com.telrania.princessy.backgroundTasks.HighPassFilterTask
import com.telrania.princessy.backgroundTasks.SaveBitmapTask

class BeautyPresenter(private val view: View) {

    private var mSaveBitmapTask: SaveBitmapTask? = null
    private var mHighPassFilterTask: HighPassFilterTask? = null

    /**
     * Saves the bitmap in the background; a non-null path finishes the screen with that path, a
     * null path shows a popup, and the dialog is dismissed in both cases.
     */
    fun onDoneClick(bitmap: Bitmap, context: Context) {
        view.showProgressDialog("processing")
        mSaveBitmapTask = SaveBitmapTask(context, "main", object : SaveBitmapTask.Callback {
            override fun onSavingFinished(path: String?) {
                if (path != null) {
                    view.finishActivity(path)
                } else {
                    view.showPopUp("Failed to save image...")
                }
                view.dismissProgressDialog()
            }
        })
        mSaveBitmapTask!!.execute(bitmap)
    }

    fun processBlemishBitmap(strength: Float, bitmap: Bitmap) {
        view.showProgressDialog("processing")

        // Cancelling the previous run before replacing the field means onDestroy can reach the
        // only task still tracked; a task already cancelled is left alone.
        if (mHighPassFilterTask != null) {
            if (!mHighPassFilterTask!!.isCancelled)
                mHighPassFilterTask!!.cancel(true)
        }

        mHighPassFilterTask = HighPassFilterTask(false, strength, object : HighPassFilterTask.Callback {
            override fun onProcessingFailed() {
                view.dismissProgressDialog()
                view.showPopUp("unable to process image")
            }

            override fun onProcessingFinished(bitmap: Bitmap) {
                view.dismissProgressDialog()
                view.changeBeautyViewBitmap(bitmap)
            }
        })
        mHighPassFilterTask!!.execute(bitmap)
    }

    /**
     * Identical to processBlemishBitmap except that HighPassFilterTask gets true as its first
     * argument instead of false.
     */
    fun processWhiteningBitmap(strength: Float, bitmap: Bitmap) {
        view.showProgressDialog("processing")

        if (mHighPassFilterTask != null) {
            if (!mHighPassFilterTask!!.isCancelled)
                mHighPassFilterTask!!.cancel(true)
        }

        mHighPassFilterTask = HighPassFilterTask(true, strength, object : HighPassFilterTask.Callback {
            override fun onProcessingFailed() {
                view.dismissProgressDialog()
                view.showPopUp("unable to process image")
            }

            override fun onProcessingFinished(bitmap: Bitmap) {
                view.dismissProgressDialog()
                view.changeBeautyViewBitmap(bitmap)
            }
        })
        mHighPassFilterTask!!.execute(bitmap)
    }

    fun onDestroy() {
        if (mSaveBitmapTask != null) {
            if (!mSaveBitmapTask!!.isCancelled)
                mSaveBitmapTask!!.cancel(true)
        }

        if (mHighPassFilterTask != null) {
            if (!mHighPassFilterTask!!.isCancelled)
                mHighPassFilterTask!!.cancel(true)
        }
        view.dismissProgressDialog()
    }

    interface View {
        fun changeBeautyViewBitmap(bitmap: Bitmap)
        fun dismissProgressDialog()
        fun finishActivity(path: String)
        fun showPopUp(message: String)
        fun showProgressDialog(message: String)
    }
}
