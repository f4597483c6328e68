/*
 * Turns edit-screen actions into a save-then-navigate flow and loads background data for the
 * screen. Each click handler hands the bitmap to a save helper. The helper shows a progress
 * dialog, runs a SaveBitmapTask named "main" and passes the resulting path to a lambda that opens
 * the next screen, or shows a pop-up when the path is null. The background methods build loaders
 * whose callbacks push results to the view, and onDestroy tears down whatever was started.
 */
package com.telrania.princessy.presenters

import android.content.Context
import android.graphics.Bitmap
import com.telrania.princessy.backgroundTasks.SaveBitmapTask
import com.telrania.princessy.network.getdata.GetBackgroundCategories
import com.telrania.princessy.network.getdata.GetBackgrounds
import com.telrania.princessy.network.model.BgModel
import com.telrania.princessy.network.model.BgModelCategory

class EditPresenter(private val view: EditPresenter.View) {

    /**
     * Each field holds only the most recent task or loader. Starting another one overwrites the
     * reference, so onDestroy reaches only the latest.
     */
    private var mGetBackgrounds: GetBackgrounds? = null
    private var mGetBackgroundCategories: GetBackgroundCategories? = null
    private var mSaveBitmapTask: SaveBitmapTask? = null

    interface View {
        fun openBeautyActivity(imagePath: String)
        fun openEraseCropActivity(imagePath: String)
        fun openEdit2Activity(imagePath: String)
        fun openPaintActivity(imagePath: String, width: Int, height: Int)
        fun openEraseActivityforImage(imagePath: String)
        fun showProgressDialog(message: String)
        fun dismissProgressDialog()
        fun showPopUp(message: String)
        fun onBgCategoryLoaded(modelCategory: BgModelCategory)
        fun onBgLoaded(bgModel: BgModel)
    }

    fun onEraseClick(bitmap: Bitmap, context: Context) {
        saveImageToInternalStorage(bitmap, context, { imagePath ->
            view.openEraseCropActivity(imagePath)
        })
    }

    fun onImageEraseClick(bitmap: Bitmap, context: Context) {
        saveImageToInternalStorage(bitmap, context, { imagePath ->
            view.openEraseActivityforImage(imagePath)
        })
    }

    /**
     * Beauty and Next go through saveImage, the other clicks through saveImageToInternalStorage.
     * Both store under "main" and differ only in dialog and failure text.
     */
    fun onBeautyClick(bitmap: Bitmap, context: Context) {
        saveImage(bitmap, context, "main", { imagePath ->
            view.openBeautyActivity(imagePath)
        })
    }

    fun onPaintClick(bitmap: Bitmap, context: Context) {
        // Width and height are read from the same bitmap object when the save finishes, not
        // captured at click time.
        saveImageToInternalStorage(bitmap, context, { imagePath ->
            view.openPaintActivity(imagePath, bitmap.width, bitmap.height)
        })
    }

    fun onNextClick(bitmap: Bitmap, context: Context) {
        saveImage(bitmap, context, "main", { imagePath ->
            view.openEdit2Activity(imagePath)
        })
    }

    /**
     * The name is "main" at every call in this class, which this suppression keeps the IDE
     * inspection from flagging.
     */
    @Suppress("SameParameterValue")
    private fun saveImage(bitmap: Bitmap, context: Context, fileName: String, callback: (String) -> Unit) {
        // The dialog is shown before the task starts and dismissed in the callback whether the
        // save succeeded or not.
        view.showProgressDialog("processing..")
        mSaveBitmapTask = SaveBitmapTask(context, fileName, object : SaveBitmapTask.Callback {
            override fun onSavingFinished(path: String?) {
                view.dismissProgressDialog()
                if (path != null)
                    callback.invoke(path)
                else
                    view.showPopUp("failed to save image")
            }
        })
        // The field was assigned on the previous line, so the non-null assertion holds here.
        mSaveBitmapTask!!.execute(bitmap)
    }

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
     * The presenter only constructs the loader with REFERENCE_CODE_BACKGROUNDS and a callback; it
     * calls no start method on it. A null result and onError both show the same retry pop-up, but
     * only onError also dismisses the progress dialog.
     */
    fun getBackgroundCategories() {
        mGetBackgroundCategories = GetBackgroundCategories(REFERENCE_CODE_BACKGROUNDS, object : GetBackgroundCategories.Callback {
            override fun onBackgroundsLoaded(bgModelCategory: BgModelCategory?) {
                if (bgModelCategory != null)
                    view.onBgCategoryLoaded(bgModelCategory)
                else
                    view.showPopUp("failed to retrieve backgrounds, Try again")
            }

            override fun onError(message: String) {
                view.dismissProgressDialog()
                view.showPopUp("failed to retrieve backgrounds, Try again")
            }
        })
    }

    /**
     * catId is passed straight to GetBackgrounds. Result handling mirrors getBackgroundCategories,
     * with onBgLoaded on success.
     */
    fun getBackgrounds(catId: Int) {
        mGetBackgrounds = GetBackgrounds(catId, object : GetBackgrounds.Callback {
            override fun onBackgroundsLoaded(bgModel: BgModel?) {
                if (bgModel != null)
                    view.onBgLoaded(bgModel)
                else
                    view.showPopUp("failed to retrieve backgrounds, Try again")
            }

            override fun onError(message: String) {
                view.dismissProgressDialog()
                view.showPopUp("failed to retrieve backgrounds, Try again")
            }
        })
    }

    fun onDestroy() {
        // The task is cancelled with cancel(true) only if it exists and is not already cancelled,
        // and loaders are destroyed only if they were created. The dialog is dismissed
        // unconditionally, even when none is showing.
        if (mSaveBitmapTask != null && !mSaveBitmapTask!!.isCancelled) {
            mSaveBitmapTask!!.cancel(true)
        }
        if (mGetBackgrounds != null) {
            mGetBackgrounds!!.destroy()
        }
        view.dismissProgressDialog()
        if (mGetBackgroundCategories != null) {
            mGetBackgroundCategories!!.destroy()
        }
    }

    companion object {
        /**
         * Passed as the first argument to GetBackgroundCategories.
         */
        private const val REFERENCE_CODE_BACKGROUNDS = 1195
    }
}
