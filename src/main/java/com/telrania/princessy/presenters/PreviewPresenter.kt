/*
 * Saves the previewed bitmap and opens the free-crop screen with its path. onNextClick passes a
 * navigation lambda to saveImageToInternalStorage, which shows a progress dialog and starts a
 * SaveBitmapTask named "main". On completion it dismisses the dialog and either invokes the lambda
 * with the path or shows a failure pop-up.
 */
package com.telrania.princessy.presenters

import android.content.Context
import android.graphics.Bitmap
import com.telrania.princessy.backgroundTasks.SaveBitmapTask

class PreviewPresenter(private val view: PreviewPresenter.View) {

    private var mSaveBitmapTask: SaveBitmapTask? = null

    interface View {
        fun showProgressDialog(msg: String)
        fun dismissProgressDialog()
        fun openFreeCropActivity(imagePath: String)
        fun showPopUp(msg: String)
    }

    fun onNextClick(bitmap: Bitmap, context: Context) {
        saveImageToInternalStorage(bitmap, context, { imagePath ->
            view.openFreeCropActivity(imagePath)
        })
    }

    /**
     * Each call replaces mSaveBitmapTask, so onDestroy can cancel only the most recent save.
     */
    private fun saveImageToInternalStorage(bitmap: Bitmap, context: Context, callback: (String) -> Unit) {
        view.showProgressDialog("processing...")
        mSaveBitmapTask = SaveBitmapTask(context, "main", object : SaveBitmapTask.Callback{
            override fun onSavingFinished(path: String?) {
                view.dismissProgressDialog()
                if (path != null)
                    callback.invoke(path)
                else
                    view.showPopUp("failed to process image")
            }

        })

        mSaveBitmapTask!!.execute(bitmap)
    }

    /**
     * Cancels the task only when one exists and is not already cancelled, then dismisses the
     * dialog regardless.
     */
    fun onDestroy() {
        if (mSaveBitmapTask != null) {
            if (!mSaveBitmapTask!!.isCancelled) {
                mSaveBitmapTask!!.cancel(true)
            }
        }
        view.dismissProgressDialog()
    }
}
