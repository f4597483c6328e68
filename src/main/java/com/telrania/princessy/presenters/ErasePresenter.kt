/*
 * Saves the erased bitmap and opens the edit screen with its path. onDoneClick shows a progress
 * dialog and starts a SaveBitmapTask named "main". In its callback it dismisses the dialog, then
 * either opens the edit screen or, when the path is null, shows a failure pop-up. onDestroy
 * cancels the pending task.
 */
package com.telrania.princessy.presenters

import android.content.Context
import android.graphics.Bitmap
import com.telrania.princessy.backgroundTasks.SaveBitmapTask

class ErasePresenter(private val view: ErasePresenter.View)  {

    private var mSaveBitmapTask: SaveBitmapTask? = null

    interface View {
        fun showProgressDialog(msg: String)
        fun dismissProgressDialog()
        fun openEditActivity(imagePath: String)
        fun showPopUp(msg: String)
    }

    fun onDoneClick(context: Context, bitmap: Bitmap) {
        view.showProgressDialog("processing..")
        mSaveBitmapTask = SaveBitmapTask(context, "main", object : SaveBitmapTask.Callback {
            override fun onSavingFinished(path: String?) {
                view.dismissProgressDialog()
                if (path != null)
                    view.openEditActivity(path)
                else
                    view.showPopUp("failed to process image")
            }
        })
        mSaveBitmapTask!!.execute(bitmap)
    }

    /**
     * Cancels only if a task exists and isn't already cancelled; the dialog is dismissed in every
     * case.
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
