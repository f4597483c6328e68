/*
 * Presenter that saves bitmaps in the background before handing off to paint, erase-crop or share
 * screens, and loads sticker and overlay categories through GetStickers. Each task object is
 * stored in a field so onDestroy can stop it; starting the same kind of operation again replaces
 * the field, so only the latest task of each kind is tracked. Progress dialogs are shown before
 * save and sub-category work and dismissed in their callbacks, while the two top-level category
 * loads run without a dialog.
 */
package com.telrania.princessy.presenters

import android.content.Context
import android.graphics.Bitmap
import com.telrania.princessy.backgroundTasks.SaveBitmapTask
import com.telrania.princessy.backgroundTasks.SaveFinalBitmapTask
import com.telrania.princessy.network.getdata.GetStickers
import com.telrania.princessy.network.model.StickersModel
import java.io.File

class Edit2Presenter(private val view: View) {

    private var mSaveBitmapTask: SaveBitmapTask? = null
    private var mSaveFinalBitmapTask: SaveFinalBitmapTask? = null
    private var mGetStickersCategory: GetStickers? = null
    private var mGetOverlaysCategory: GetStickers? = null
    private var mGetSubCategory: GetStickers? = null

    companion object {
        /**
         * Fixed reference codes handed to GetStickers for the sticker and overlay category loads;
         * sub-category loads take their code from the caller instead.
         */
        private const val REFERENCE_CODE_STICKERS_CATEGORY = 201
        private const val REFERENCE_CODE_OVERLAYS_CATEGORY = 270
    }

    /**
     * Saves the bitmap first because the paint screen receives a file path, plus the width and
     * height read from the original bitmap.
     */
    fun onPaintClick(bitmap: Bitmap, context: Context) {
        saveImageToInternalStorage(bitmap, context
        ) { path -> view.openPaintActivity(path, bitmap.width, bitmap.height) }
    }

    fun onEraseClick(bitmap: Bitmap, context: Context) {
        saveImageToInternalStorage(bitmap, context
        ) { path -> view.openEraseCropActivity(path) }
    }

    fun onSaveClick(bitmap: Bitmap, context: Context) {
        view.showProgressDialog("saving image")
        // The dialog is dismissed before branching; on success file and bitmap are forwarded as
        // given and may be null, while a null path only shows a popup.
        mSaveFinalBitmapTask = SaveFinalBitmapTask(context, object : SaveFinalBitmapTask.Callback {
            override fun onSavingFinished(path: String?, file: File?, bitmap: Bitmap?) {
                view.dismissProgressDialog()
                if (path != null) {
                    view.openShareActivity(path, file, bitmap)
                } else {
                    view.showPopUp("Failed to save image")
                }
            }
        })
        mSaveFinalBitmapTask!!.execute(bitmap)
    }

    fun getStickersCategory() {
        mGetStickersCategory = GetStickers(REFERENCE_CODE_STICKERS_CATEGORY, object : GetStickers.Callback {
            override fun onStickersLoaded(stickersModel: StickersModel?) {
                // A null model or an error is ignored here with no popup, and no dialog is open
                // for this load to dismiss.
                if (stickersModel != null) {
                    view.onStickersCategoryLoaded(stickersModel)
                }
            }

            override fun onError(message: String) {
            }
        })
    }

    fun getOverlaysCategory() {
        mGetOverlaysCategory = GetStickers(REFERENCE_CODE_OVERLAYS_CATEGORY, object : GetStickers.Callback {
            override fun onStickersLoaded(stickersModel: StickersModel?) {
                if (stickersModel != null) {
                    view.onOverlaysCategoryLoaded(stickersModel)
                }
            }

            override fun onError(message: String) {
            }
        })
    }

    fun getSubCategory(referenceCode: Int) {
        // Unlike the category loads, this shows a dialog, so both the success and error callbacks
        // must dismiss it; a null model is treated like an error.
        view.showProgressDialog("loading...")
        mGetSubCategory = GetStickers(referenceCode, object : GetStickers.Callback {
            override fun onStickersLoaded(stickersModel: StickersModel?) {
                if (stickersModel != null) {
                    view.onSubCategoryLoaded(stickersModel)
                } else {
                    view.showPopUp("failed to retrieve images, Try again")
                }
                view.dismissProgressDialog()
            }

            override fun onError(message: String) {
                view.dismissProgressDialog()
                view.showPopUp("failed to retrieve images, Try again")
            }
        })
    }

    /**
     * Shared by onPaintClick and onEraseClick: the dialog is dismissed before the callback runs,
     * and the callback is called only with a non-null path, so callers never see a failed save.
     */
    private fun saveImageToInternalStorage(bitmap: Bitmap, context: Context, callback: (String) -> Unit) {
        view.showProgressDialog("processing...")
        mSaveBitmapTask = SaveBitmapTask(context, "main", object : SaveBitmapTask.Callback {
            override fun onSavingFinished(path: String?) {
                view.dismissProgressDialog()
                if (path != null) {
                    callback(path)
                } else {
                    view.showPopUp("failed to process image")
                }
            }
        })
        mSaveBitmapTask!!.execute(bitmap)
    }

    /**
     * Cancels whichever save tasks and loads are still tracked and closes the dialog.
     */
    fun onDestroy() {
        mGetStickersCategory?.destroy()
        mGetOverlaysCategory?.destroy()
        mGetSubCategory?.destroy()
        if (mSaveBitmapTask != null) {
            if (!mSaveBitmapTask!!.isCancelled)
                mSaveBitmapTask!!.cancel(true)
        }

        if (mSaveFinalBitmapTask != null) {
            if (!mSaveFinalBitmapTask!!.isCancelled)
                mSaveFinalBitmapTask!!.cancel(true)
        }
        view.dismissProgressDialog()
    }

    interface View {
        fun dismissProgressDialog()
        fun openPaintActivity(path: String, width: Int, height: Int)
        fun openEraseCropActivity(path: String)
        fun openShareActivity(path: String, file: File?, bitmap: Bitmap?)
        fun showProgressDialog(message: String)
        fun showPopUp(message: String)
        fun onSubCategoryLoaded(stickersModel: StickersModel)
        fun onStickersCategoryLoaded(stickersModel: StickersModel)
        fun onOverlaysCategoryLoaded(stickersModel: StickersModel)
    }
}
