/*
 * Saves the painted bitmap and returns to the edit screen with its path. onDoneClick shows a
 * progress dialog and starts a SaveBitmapTask named "main". Its callback dismisses the dialog,
 * then opens the edit screen or, for a null path, shows a failure pop-up. onDestroy cancels that
 * task.
 */
package com.telrania.princessy.presenters

import android.content.Context
import android.graphics.Bitmap
import com.telrania.princessy.backgroundTasks.SaveBitmapTask

class PaintPresenter(private val view: PaintPresenter.View) {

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
     * Cancel is skipped if no task was started or it is already cancelled; the dialog is always
     * dismissed.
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
