/*
 * Saves the cropped bitmap with SaveBitmapTask under "main" behind a progress dialog, then opens
 * the erase-crop screen with the saved path. onDestroy cancels the task and dismisses the dialog.
 */
package com.telrania.princessy.presenters

import android.content.Context
import android.graphics.Bitmap
import com.telrania.princessy.backgroundTasks.SaveBitmapTask

class FreeCropPresenter(private val view: View) {

    private var mSaveBitmapTask: SaveBitmapTask? = null

    interface View {
        fun dismissProgressDialog()
        fun showProgressDialog(message: String)
        fun openEraseCropActivity(imagePath: String)
    }

    fun onCropClick(context: Context, bitmap: Bitmap) {
        view.showProgressDialog("processing...")
        mSaveBitmapTask = SaveBitmapTask(context, "main", object : SaveBitmapTask.Callback {
            override fun onSavingFinished(path: String?) {
                view.dismissProgressDialog()
                // A null path only closes the dialog. This View has no pop-up method, so the
                // failure is not reported.
                if (path != null)
                    view.openEraseCropActivity(path)
            }
        })
        mSaveBitmapTask!!.execute(bitmap)
    }

    fun onDestroy() {
        if (mSaveBitmapTask != null) {
            if (!mSaveBitmapTask!!.isCancelled) {
                mSaveBitmapTask!!.cancel(true)
            }
        }
        view.dismissProgressDialog()

    }
}
