/*
 * Runs the photo editing screen: a picture given by path is shown through GPUImage with a chosen
 * filter, and image stickers, overlays and text stickers are layered over it before the frame is
 * captured and saved. Edit2Presenter fetches the sticker and overlay catalogs and sub-categories
 * and answers through the Edit2Presenter.View methods here. Image stickers are ImageViews in
 * mFlStickers, and mImageStickerView is the selection shared by the action card, alpha slider,
 * flip, delete and the paint and erase round trips through onActivityResult. Text stickers live in
 * a TextStickerView with their own tool panel. Each tab switch goes through
 * changeClickedImageColor, which first closes every panel with hideAll.
 */
package com.telrania.princessy.view

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.provider.MediaStore
import android.text.Layout
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrania.princessy.R
import com.telrania.princessy.adapters.RvEffectsAdapter
import com.telrania.princessy.adapters.RvFontAdapter
import com.telrania.princessy.adapters.RvStickersCategoryAdapter
import com.telrania.princessy.adapters.RvStickersSubCategoryAdapter
import com.telrania.princessy.adapters.RvTextColorAdapter
import com.telrania.princessy.admobAds.isInterstitialLoaded
import com.telrania.princessy.admobAds.loadInterstitial
import com.telrania.princessy.admobAds.showInterstitial
import com.telrania.princessy.network.model.StickersModel
import com.telrania.princessy.presenters.Edit2Presenter
import com.telrania.princessy.textSticker.BitmapStickerIcon
import com.telrania.princessy.textSticker.DeleteIconEvent
import com.telrania.princessy.textSticker.FlipHorizontallyEvent
import com.telrania.princessy.textSticker.FlipVerticallyEvent
import com.telrania.princessy.textSticker.FontProvider
import com.telrania.princessy.textSticker.Sticker
import com.telrania.princessy.textSticker.TextSticker
import com.telrania.princessy.textSticker.TextStickerView
import com.telrania.princessy.textSticker.ZoomIconEvent
import com.telrania.princessy.utils.AppResources
import com.telrania.princessy.utils.BitmapResizer
import com.telrania.princessy.utils.HideStatusBar
import com.telrania.princessy.utils.MultiTouchListener
import com.telrania.princessy.utils.MyUtils
import com.telrania.princessy.utils.ProgressDialog
import com.telrania.princessy.utils.SizeUtils
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.util.Arrays

import jp.co.cyberagent.android.gpuimage.GPUImage

@SuppressLint("NonConstantResourceId")
class Edit2Activity : AppCompatActivity(), Edit2Presenter.View {

    /**
     * Tint for the selected tab icon; mTextFocusedColor is the matching label colour, and
     * mDeFocusedColor is the colour tabs return to and the tint of the three text seek bars.
     */
    private var mFocusedColor: Int = 0
    private var mDeFocusedColor: Int = 0
    private var mTextFocusedColor: Int = 0
    /**
     * Sticker and overlay catalogs from the presenter. Each stays null until its load callback
     * arrives, and while it is null the matching tab shows a popup instead of opening the panel.
     */
    private var mStickersModelOverlays: StickersModel? = null
    private var mStickersModelStickers: StickersModel? = null
    private lateinit var mEdit2Presenter: Edit2Presenter
    /**
     * Views of the last tab passed to changeClickedImageColor, so the next call can return that
     * tab to its unfocused look; all three are null before the first tab click.
     */
    private var mLlPrev: LinearLayout? = null
    private var mIvPrev: ImageView? = null
    private var mTvPrev: TextView? = null
    /**
     * GPUImage renders the loaded photo with the current filter into this surface; the photo
     * bitmap is handed to mGPUImage and not kept in a field here.
     */
    private lateinit var mGlSurfaceView: GLSurfaceView
    private lateinit var mGPUImage: GPUImage
    /**
     * Slide-in and slide-out animations reused by openView and closeView for every panel.
     */
    private lateinit var mBottomUp: Animation
    private lateinit var mBottomDown: Animation
    private lateinit var mRvStickerSubCategories: RecyclerView
    private lateinit var mRvStickerCategories: RecyclerView
    /**
     * mFlStickers holds one ImageView per image sticker; mFlSave is resized to the loaded bitmap
     * and is the view drawn into the saved image.
     */
    private lateinit var mFlStickers: FrameLayout
    private lateinit var mFlSave: FrameLayout
    private lateinit var mProgressDialog: ProgressDialog
    /**
     * Card with the delete, flip, paint and erase buttons for the selected image sticker; mLlAlpha
     * holds mSbAlpha, which sets that sticker's imageAlpha.
     */
    private lateinit var mCvStickerAction: CardView
    private lateinit var mSbAlpha: SeekBar
    private lateinit var mLlAlpha: LinearLayout
    /**
     * Which catalog the sticker panel shows, TYPE_STICKERS or TYPE_OVERLAYS. The tab click sets it
     * before the sub-category request, and each new sub-category adapter receives it.
     */
    private var mType: String = TYPE_STICKERS
    /**
     * Pixel width of the category column; the rest of the screen width is split into three
     * sub-category cells.
     */
    private var mRvStickersCategoriesWidth = 0
    /**
     * Currently selected image sticker, read by flip, delete, paint, erase, the alpha slider and
     * activity results; null when no image sticker is selected.
     */
    private var mImageStickerView: ImageView? = null
    private lateinit var mTextStickerView: TextStickerView
    private var mSticker: TextSticker? = null
    private lateinit var mFontProvider: FontProvider
    /**
     * Text tool panel, opened when a text sticker is clicked or dragged and closed by hideAll.
     */
    private lateinit var mLlTextTools:LinearLayout

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HideStatusBar.hideStatusBar(this)
        setContentView(R.layout.activity_edit2)

        // The colours must be read before initTextSticker, which tints the text seek bars with
        // mDeFocusedColor.
        mFocusedColor = ContextCompat.getColor(this, R.color.colorFocused)
        mTextFocusedColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        mDeFocusedColor = ContextCompat.getColor(this, R.color.colorDeFocused)
        // Whether an ad loaded is kept in the shared isInterstitialLoaded for the later
        // showInterstitial call on save.
        loadInterstitial(this, getString(R.string.admob_full_id)){ isInterstitialLoaded = it}

        // Integer division runs first, so a width of 1080 gives 108 * 2 = 216 pixels, and 1085
        // also gives 216; the category column takes about a fifth of the screen.
        mRvStickersCategoriesWidth = resources.displayMetrics.widthPixels / 10 * 2

        mGlSurfaceView = findViewById(R.id.gl_surfaceview)
        mGPUImage = GPUImage(this)
        mGPUImage.setGLSurfaceView(mGlSurfaceView)
        // CENTER_INSIDE fits the whole image inside the surface without cropping.
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE)

        mBottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up)
        mBottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down)

        mFlStickers = findViewById(R.id.fl_stickers)
        mFlSave = findViewById(R.id.fl_save)
        mLlTextTools = findViewById(R.id.ll_text_layout)

        mRvStickerCategories = findViewById(R.id.rv_sticker_categories)
        // Categories scroll in one vertical column and sub-categories in a three-column grid,
        // which matches the three-way split of the remaining width in
        // setAdapterToRvStickersSubCategory.
        mRvStickerCategories.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        mRvStickerSubCategories = findViewById(R.id.rv_sticker_sub_categories)
        mRvStickerSubCategories.layoutManager = GridLayoutManager(this, 3)

        mEdit2Presenter = Edit2Presenter(this)
        // The results arrive through onStickersCategoryLoaded and onOverlaysCategoryLoaded; until
        // then the sticker and overlay tabs only show a popup.
        mEdit2Presenter.getStickersCategory()
        mEdit2Presenter.getOverlaysCategory()

        mProgressDialog = ProgressDialog(this)
        // Not cancelable, so the user can't dismiss it while work announced by showProgressDialog
        // runs; only dismissProgressDialog closes it.
        mProgressDialog.setCancelable(false)

        // Without a path extra, no image is loaded and no message is shown. Exceptions during
        // loading are printed and show the same message as an undecodable file.
        val filePath = intent.getStringExtra(getString(R.string.text_image_path))
        if (filePath != null) {
            try {
                // The bitmap is scaled to fit within the screen width and the screen height minus
                // the action bar height.
                val bitmap = BitmapResizer()
                    .resizeBitmap(filePath, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels - SizeUtils.getActionBarHeight(this))
                if (bitmap != null) {
                    // mFlSave takes the exact bitmap size and is centred, so stickers placed in it
                    // and the saved capture line up with the photo rather than the full screen.
                    val layoutParams =
                        FrameLayout.LayoutParams(bitmap.width, bitmap.height)
                    layoutParams.gravity = Gravity.CENTER
                    mFlSave.layoutParams = layoutParams
                    mGPUImage.setImage(bitmap)
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.text_unknown_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, getString(R.string.text_unknown_error), Toast.LENGTH_SHORT).show()
            }
        }

        mCvStickerAction = findViewById(R.id.cv_sticker_action)
        mSbAlpha = findViewById(R.id.sb_alpha)
        mLlAlpha = findViewById(R.id.ll_alpha)

        findViewById<RecyclerView>(R.id.rv_effects).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Each effect tap replaces the GPUImage filter; a null filter is ignored and the current
        // filter stays.
        findViewById<RecyclerView>(R.id.rv_effects).adapter = RvEffectsAdapter(this
        ) { filter ->
            if (filter != null) {
                mGPUImage.setFilter(filter)
            }
        }

        // Toggles the sticker action icons once from their layout scale; later calls from
        // addSticker, onStickerTouch and onStickerDeleteClick flip them between 0 and 1.
        animateStickerIcons()
        // Sets up the text sticker view, its tool panel and seek bars, using the colours read
        // above.
        initTextSticker()

        /***********************BOTTOM_BUTTON_LISTENERS**********************/
        findViewById<LinearLayout>(R.id.ll_effects).setOnClickListener {
            changeClickedImageColor(
                findViewById(R.id.ll_effects),
                findViewById(R.id.iv_effects),
                findViewById(R.id.tv_effects)
            )
            // changeClickedImageColor has already called hideAll, so this call finds every panel
            // closed and leaves them unchanged.
            hideAll()
            openView(findViewById(R.id.rv_effects))
        }

        findViewById<LinearLayout>(R.id.ll_stickers).setOnClickListener {
            changeClickedImageColor(
                findViewById(R.id.ll_stickers),
                findViewById(R.id.iv_stickers),
                findViewById(R.id.tv_stickers)
            )
            // mType is set before the sub-category request, so the adapter built in
            // onSubCategoryLoaded knows whether it shows stickers or overlays.
            mType = TYPE_STICKERS

            if (mStickersModelStickers == null) {
                showPopUp("please enable internet")
            } else {
                openView(findViewById(R.id.ll_sticker))
                // The action card and alpha row stay hidden while the sticker panel is open.
                mCvStickerAction.visibility = View.GONE
                if (mLlAlpha.visibility == View.VISIBLE) {
                    mLlAlpha.visibility = View.GONE
                }
                setAdapterToRvStickersCategory(mStickersModelStickers!!)
                // The panel opens on the first category. list[0] needs at least one category, and
                // its refCode string goes through toInt, which throws on a non-numeric value.
                mEdit2Presenter.getSubCategory(mStickersModelStickers!!.list[0].refCode.toInt())
            }
        }

        findViewById<LinearLayout>(R.id.ll_overlays).setOnClickListener {
            changeClickedImageColor(
                findViewById(R.id.ll_overlays),
                findViewById(R.id.iv_overlays),
                findViewById(R.id.tv_overlays)
            )
            // Same flow as the sticker tab, using the overlay catalog and TYPE_OVERLAYS.
            mType = TYPE_OVERLAYS

            if (mStickersModelOverlays == null) {
                showPopUp("please enable internet")
            } else {
                openView(findViewById(R.id.ll_sticker))
                mCvStickerAction.visibility = View.GONE
                if (mLlAlpha.visibility == View.VISIBLE) {
                    mLlAlpha.visibility = View.GONE
                }
                setAdapterToRvStickersCategory(mStickersModelOverlays!!)
                mEdit2Presenter.getSubCategory(mStickersModelOverlays!!.list[0].refCode.toInt())
            }
        }

        findViewById<LinearLayout>(R.id.ll_text).setOnClickListener {
            changeClickedImageColor(
                findViewById(R.id.ll_text),
                findViewById(R.id.iv_text),
                findViewById(R.id.tv_text)
            )

            // The text tab goes straight to the input dialog; an empty argument gives a blank
            // field.
            addText("")
        }

        findViewById<LinearLayout>(R.id.ll_save).setOnClickListener {
            changeClickedImageColor(
                findViewById(R.id.ll_save),
                findViewById(R.id.iv_save),
                findViewById(R.id.tv_save)
            )

            // getBitmap captures the frame synchronously before the presenter handles the save,
            // and that save can end in openShareActivity.
            mEdit2Presenter.onSaveClick(getBitmap(), this)
        }

        //--------------stickerActionListeners------------->

        findViewById<ImageView>(R.id.iv_sticker_back).setOnClickListener {
            // Back only closes the panel; the selected sticker and the tab highlight stay as they
            // are.
            closeView(findViewById(R.id.ll_sticker))
        }

        findViewById<ImageView>(R.id.iv_sticker_delete).setOnClickListener {
            onStickerDeleteClick()
        }

        findViewById<ImageView>(R.id.iv_sticker_flip).setOnClickListener {
            animateStickerFlip()
        }

        findViewById<ImageView>(R.id.iv_sticker_paint).setOnClickListener {
            onStickerPaintClick()
        }

        findViewById<ImageView>(R.id.iv_sticker_erase).setOnClickListener {
            onStickerEraseClick()
        }

        // imageAlpha ranges from 0 to 255; moving the slider with no sticker selected changes
        // nothing.
        mSbAlpha.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (mImageStickerView != null) {
                    mImageStickerView!!.imageAlpha = progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }


    /**
     * The fields mIvPrev and mTvPrev hold the previously focused tab. The previous tab is reset to
     * scale 0.8 and the de-focused colour, and the new tab is highlighted and grown to 0.9. On the
     * first call there is no previous tab, and the null checks skip the reset.
     */
    private fun changeClickedImageColor(ll: LinearLayout, iv: ImageView, tv: TextView) {
        // hideAll runs first, so every tab switch starts with all panels closed.
        hideAll()
        if (this.mIvPrev != null) {
            this.mIvPrev!!.setBackgroundResource(0)
        }
        if (this.mIvPrev != null) {
            this.mIvPrev!!.scaleX = 0.8F
        }
        if (this.mIvPrev != null) {
            this.mIvPrev!!.scaleY = 0.8F
        }

        if (this.mTvPrev != null) {
            this.mTvPrev!!.scaleX = 0.8F
        }
        if (this.mTvPrev != null) {
            this.mTvPrev!!.scaleY = 0.8F
        }

        if (this.mIvPrev != null) {
            this.mIvPrev!!.setColorFilter(mDeFocusedColor)
        }
        if (this.mTvPrev != null) {
            this.mTvPrev!!.setTextColor(mDeFocusedColor)
        }

        iv.setBackgroundResource(R.drawable.focused_bg)
        iv.setColorFilter(mFocusedColor)

        tv.setTextColor(mTextFocusedColor)

        iv.animate().scaleX(0.9F).scaleY(0.9F).setDuration(250).start()
        tv.animate().scaleX(0.9F).scaleY(0.9F).setDuration(250).start()
        this.mLlPrev = ll
        this.mIvPrev = iv
        this.mTvPrev = tv
    }


    /**
     * Adds a bitmap as a new ImageView, centred in mFlStickers at the bitmap's own pixel size,
     * then selects it and syncs the alpha slider to it. MultiTouchListener reports touches on the
     * view to onStickerTouch, which moves the selection to that view. The 5-pixel padding leaves a
     * margin inside the view where the sticker background shows.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun addSticker(bitmap: Bitmap) {
        val imageView = ImageView(this)
        imageView.setImageBitmap(bitmap)
        imageView.setBackgroundResource(R.drawable.shape_sticker_background)
        imageView.setOnTouchListener(MultiTouchListener { view ->
            onStickerTouch(view as ImageView)
        })
        imageView.setPadding(5, 5, 5, 5)
        val layoutParams = FrameLayout.LayoutParams(bitmap.width, bitmap.height)
        layoutParams.gravity = Gravity.CENTER
        mFlStickers.addView(imageView, layoutParams)

        // A delete icon scale of 0 means the action icons are hidden, so they are toggled back to
        // full size.
        if (findViewById<ImageView>(R.id.iv_sticker_delete).scaleX == 0F) {
            animateStickerIcons()
        }
        if (mCvStickerAction.visibility == View.GONE) {
            mCvStickerAction.visibility = View.VISIBLE
        }
        mImageStickerView = imageView
        if (mLlAlpha.visibility == View.GONE) {
            mLlAlpha.visibility = View.VISIBLE
        }
        // A new ImageView starts at imageAlpha 255, so the slider moves to that value.
        mSbAlpha.progress = mImageStickerView!!.imageAlpha
    }


    /**
     * Flip alternates rotationY between 0 and 180 degrees over 250 ms. Only an exact 180 counts as
     * flipped, so a tap during the animation sends the view toward 180 again.
     */
    private fun animateStickerFlip() {
        if (mImageStickerView != null) {
            mImageStickerView!!.animate().rotationY(if (mImageStickerView!!.rotationY == 180F) 0F else 180F).setDuration(250).start()
        }
    }


    /**
     * Each of the four icons is toggled on its own: a scale of exactly 0 animates to 1, and any
     * other value animates to 0. The scale is read when the call starts, so a toggle during a
     * running animation sends the icon to 0.
     */
    private fun animateStickerIcons() {
        findViewById<ImageView>(R.id.iv_sticker_delete).animate().scaleX(
            if (findViewById<ImageView>(R.id.iv_sticker_delete).scaleX == 0F) 1F else 0F)
            .scaleY(if (findViewById<ImageView>(R.id.iv_sticker_delete).scaleY == 0F) 1F else 0F).setDuration(250).start()
        findViewById<ImageView>(R.id.iv_sticker_flip).animate().scaleX(
            if (findViewById<ImageView>(R.id.iv_sticker_flip).scaleX == 0F) 1F else 0F)
            .scaleY(if (findViewById<ImageView>(R.id.iv_sticker_flip).scaleY == 0F) 1F else 0F).setDuration(250).start()
        findViewById<ImageView>(R.id.iv_sticker_erase).animate().scaleX(
            if (findViewById<ImageView>(R.id.iv_sticker_erase).scaleX == 0F) 1F else 0F)
            .scaleY(if (findViewById<ImageView>(R.id.iv_sticker_erase).scaleY == 0F) 1F else 0F).setDuration(250).start()
        findViewById<ImageView>(R.id.iv_sticker_paint).animate().scaleX(
            if (findViewById<ImageView>(R.id.iv_sticker_paint).scaleX == 0F) 1F else 0F)
            .scaleY(if (findViewById<ImageView>(R.id.iv_sticker_paint).scaleY == 0F) 1F else 0F).setDuration(250).start()
    }

    private fun animateTranslationOfYAxis(yAxis: Float, view: LinearLayout) {
        view.animate().translationY(yAxis).setDuration(250).start()
    }

    /**
     * Closes the effects and sticker panels with the slide-out animation, and hides the text tools
     * and the alpha row without animation.
     */
    private fun hideAll() {
        closeView(findViewById(R.id.rv_effects))
        mLlAlpha.visibility = View.GONE
        closeView(findViewById(R.id.ll_sticker))
        mLlTextTools.visibility = View.GONE
        mLlAlpha.visibility = View.GONE
    }

    /**
     * Only a GONE view is shown and animated; a VISIBLE or INVISIBLE view is left alone, so
     * repeated calls don't replay the animation.
     */
    private fun openView(view: View) {
        if (view.visibility == View.GONE) {
            view.visibility = View.VISIBLE
            view.startAnimation(mBottomUp)
        }
    }

    /**
     * Mirror of openView: only a VISIBLE view is hidden and animated.
     */
    private fun closeView(view: View) {
        if (view.visibility == View.VISIBLE) {
            view.visibility = View.GONE
            view.startAnimation(mBottomDown)
        }
    }

    /**
     * Removes the selected sticker, then selects the topmost one left, which is the last child and
     * so the most recently added. When no sticker is left, the alpha row is hidden. An erase icon
     * scale of 1 shows that the action icons are visible before they are toggled off.
     */
    private fun onStickerDeleteClick() {
        if (mImageStickerView != null) {
            mFlStickers.removeView(mImageStickerView)
            mImageStickerView = null
            if (findViewById<ImageView>(R.id.iv_sticker_erase).scaleX == 1F) {
                animateStickerIcons()
                mCvStickerAction.visibility = View.GONE
            }
        }
        if (mFlStickers.childCount > 0) {
            onStickerTouch(mFlStickers.getChildAt(mFlStickers.childCount - 1) as ImageView)
        } else {
            mImageStickerView = null
            if (mLlAlpha.visibility == View.VISIBLE) {
                mLlAlpha.visibility = View.GONE
            }
        }
    }

    private fun onStickerPaintClick() {
        if (mImageStickerView != null) {
            // Sticker views get their image through setImageBitmap, which wraps it in a
            // BitmapDrawable, so this cast reads the sticker's bitmap. An edited image that comes
            // back in onActivityResult replaces it.
            val bitmap = (mImageStickerView!!.drawable as BitmapDrawable).bitmap
            if (bitmap != null) {
                mEdit2Presenter.onPaintClick(bitmap, this)
            }
        }
    }

    private fun onStickerEraseClick() {
        if (mImageStickerView != null) {
            val bitmap = (mImageStickerView!!.drawable as BitmapDrawable).bitmap
            if (bitmap != null) {
                mEdit2Presenter.onEraseClick(bitmap, this)
            }
        }
    }

    /**
     * Every child's background is cleared, and only the touched view gets the sticker outline. An
     * erase icon scale of 0 means the icons are hidden, so the card is shown and the icons are
     * toggled in; the alpha slider then takes the view's current imageAlpha.
     */
    private fun onStickerTouch(imageView: ImageView) {
        for (i in 0 until mFlStickers.childCount) {
            mFlStickers.getChildAt(i).setBackgroundResource(0)
        }
        mImageStickerView = imageView
        mImageStickerView!!.setBackgroundResource(R.drawable.shape_sticker_background)
        if (findViewById<ImageView>(R.id.iv_sticker_erase).scaleX == 0F) {
            mCvStickerAction.visibility = View.VISIBLE
            animateStickerIcons()
        }
        if (mLlAlpha.visibility == View.GONE) {
            mLlAlpha.visibility = View.VISIBLE
        }
        mSbAlpha.progress = mImageStickerView!!.imageAlpha
    }

    override fun onStickersCategoryLoaded(stickersModel: StickersModel) {
        // The model is only stored here; the sticker tab reads it when clicked.
        mStickersModelStickers = stickersModel
    }

    override fun onOverlaysCategoryLoaded(stickersModel: StickersModel) {
        mStickersModelOverlays = stickersModel
    }

    override fun onSubCategoryLoaded(stickersModel: StickersModel) {
        // Each result rebuilds the sub-category adapter with the current mType, whether the
        // request came from the default first category or from a category tap.
        setAdapterToRvStickersSubCategory(stickersModel)
    }

    override fun showPopUp(message: String) {
        Snackbar.make(findViewById<CoordinatorLayout>(R.id.cl_edit2), message, Snackbar.LENGTH_SHORT).show()
    }

    override fun showProgressDialog(message: String) {
        // A dialog that is already showing is dismissed first, so only one message shows at a
        // time.
        if (mProgressDialog.isShowing) {
            mProgressDialog.dismiss()
        }
        mProgressDialog.setMessage(message)
        mProgressDialog.show()
    }

    override fun dismissProgressDialog() {
        if (mProgressDialog.isShowing) {
            mProgressDialog.dismiss()
        }
    }

    override fun openEraseCropActivity(path: String) {
        // The erase-mode flag is passed as true; the result comes back under
        // RC_ERASE_CROP_ACTIVITY.
        startActivityForResult(
            Intent(this, EraseCropActivity::class.java)
                .putExtra(getString(R.string.text_image_path), path)
                .putExtra(
                    getString(R.string.text_erase_mode),
                    true
                ), RC_ERASE_CROP_ACTIVITY
        )
    }

    override fun openPaintActivity(path: String, imageWidth: Int, imageHeight: Int) {
        // Passes the given width and height along with the file path; the result comes back under
        // RC_STICKER_PAINT_ACTIVITY.
        startActivityForResult(
            Intent(this, StickerPaintActivity::class.java)
                .putExtra(getString(R.string.text_image_path), path)
                .putExtra(getString(R.string.text_paint_width), imageWidth)
                .putExtra(getString(R.string.text_paint_height), imageHeight),
            RC_STICKER_PAINT_ACTIVITY
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both request codes are handled the same way: the file at the returned path is decoded
        // and replaces the selected sticker's image. A cancelled result, null data or no selected
        // sticker leaves it unchanged. decodeFile returns null for an unreadable file, which
        // clears the image.
        if (requestCode == RC_STICKER_PAINT_ACTIVITY && resultCode == Activity.RESULT_OK && data != null) {
            if (mImageStickerView != null) {
                mImageStickerView!!.setImageBitmap(
                    BitmapFactory.decodeFile(
                        data.getStringExtra(
                            getString(R.string.text_image_path)
                        )
                    )
                )
            }
        }
        if (requestCode == RC_ERASE_CROP_ACTIVITY && resultCode == Activity.RESULT_OK && data != null) {
            if (mImageStickerView != null) {
                mImageStickerView!!.setImageBitmap(
                    BitmapFactory.decodeFile(
                        data.getStringExtra(
                            getString(R.string.text_image_path)
                        )
                    )
                )
            }
        }
    }

    override fun openShareActivity(path: String, file: File?, bitmap: Bitmap?) {
        // The block runs when the interstitial step calls back, and a null bitmap does nothing.
        // Without every storage permission, the permissions are requested with code 1 and this
        // save ends without writing; nothing in this method retries it.
        showInterstitial(this, getString(R.string.admob_full_id)){
            if (bitmap != null) {
                if (!isPermissionsGranted(AppResources.PERMISSIONS_STORAGE)) {
                    requestForPermissions(AppResources.PERMISSIONS_STORAGE, 1)
                    return@showInterstitial
                }
                // Inserts into the system image collection with the title "Princessy" and an empty
                // description, then hands the path, file and bitmap on to FinalActivity.
                MediaStore.Images.Media.insertImage(contentResolver, bitmap, "Princessy", "")
                showPopUp("Image saved successfully")
                OpenShareActivityCallback(file, bitmap, this, path).invoke(it)
            }
        }
    }

    /**
     * Returns true only when every listed permission is granted; an empty array returns true.
     */
    private fun isPermissionsGranted(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    private fun requestForPermissions(permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onBackPressed() {
        // Back always asks first. setCancelable(false) stops the back key and outside taps from
        // dismissing the dialog, so only Exit, which finishes the activity, or Cancel closes it.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Are you sure want to exit?")
            .setMessage("All of the changes will be lost..!")
            .setCancelable(false)
            .setPositiveButton("Exit") { dialog: DialogInterface?, id: Int -> finish() }
            .setNegativeButton("Cancel") { dialog: DialogInterface, id: Int -> dialog.cancel() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onDestroy() {
        // Both lists drop their adapters before the presenter is told to shut down.
        mRvStickerCategories.adapter = null
        mRvStickerSubCategories.adapter = null
        mEdit2Presenter.onDestroy()
        super.onDestroy()
    }

    private fun setAdapterToRvStickersCategory(stickersModel: StickersModel) {
        // Each category tap requests that category's sub-categories by its id, and the answer
        // arrives in onSubCategoryLoaded.
        mRvStickerCategories.adapter = RvStickersCategoryAdapter(
            this,
            stickersModel,
            mRvStickersCategoriesWidth,
            object : RvStickersCategoryAdapter.OnClickListener {
                override fun onClick(id: Int) {
                    mEdit2Presenter.getSubCategory(id)
                }
            })
    }

    private fun setAdapterToRvStickersSubCategory(stickersModel: StickersModel) {
        // Cell width is the width left after the category column, split three ways: (1080 - 216) /
        // 3 = 288 pixels. Picking a sub-category adds it as a sticker and closes the panel.
        mRvStickerSubCategories.adapter = RvStickersSubCategoryAdapter(
            layoutInflater,
            stickersModel,
            (resources.displayMetrics.widthPixels - mRvStickersCategoriesWidth) / 3,
            mType,
            object : RvStickersSubCategoryAdapter.OnClickListener {
                override fun onClick(bitmap: Bitmap) {
                    addSticker(bitmap)
                    closeView(findViewById(R.id.ll_sticker))
                }
            })
    }

    /**
     * Builds the image to save. Selection outlines are cleared so they stay out of the capture,
     * the GPU-filtered photo is set on iv_main as an ordinary bitmap, and mFlSave is drawn to a
     * bitmap. The outlines return only when a sticker is touched again.
     */
    private fun getBitmap(): Bitmap {
        for (i in 0 until mFlStickers.childCount) {
            mFlStickers.getChildAt(i).setBackgroundResource(0)
        }
        if (mGPUImage.bitmapWithFilterApplied != null) {
            findViewById<ImageView>(R.id.iv_main).setImageBitmap(mGPUImage.bitmapWithFilterApplied)
        }
        // The text sticker view is locked for the capture and unlocked after it, so the text stays
        // editable when the screen stays open.
        mTextStickerView.setLocked(true)
        val bitmap = MyUtils(this).loadBitmapFromView(mFlSave)
        mTextStickerView.setLocked(false)
        return bitmap
    }


    /**********************************************************Text Sticker**********************************************************/

    private fun initTextSticker() {
        // Every text control acts on getCurrentSticker only when it is a TextSticker; otherwise
        // the style buttons show a popup and the seek bars do nothing.
        mTextStickerView = findViewById(R.id.tsv_edit2)
        findViewById<ImageView>(R.id.iv_add_text).setOnClickListener {
            addText("")
        }
        findViewById<ImageView>(R.id.iv_bold_text).setOnClickListener {
            if (mTextStickerView.getCurrentSticker() is TextSticker) {
                (mTextStickerView.getCurrentSticker() as TextSticker).setBold()
                // The style call changes the sticker, and invalidate redraws the view so the
                // change shows.
                mTextStickerView.invalidate()
            }else{
                showPopUp("please add text sticker")
            }
        }
        findViewById<ImageView>(R.id.iv_italic_text).setOnClickListener {
            if (mTextStickerView.getCurrentSticker() is TextSticker) {
                (mTextStickerView.getCurrentSticker() as TextSticker).setStyle()
                mTextStickerView.invalidate()
            }else{
                showPopUp("please add text sticker")
            }
        }
        findViewById<ImageView>(R.id.iv_underline_text).setOnClickListener {
            if (mTextStickerView.getCurrentSticker() is TextSticker) {
                (mTextStickerView.getCurrentSticker() as TextSticker).setUnderline()
                mTextStickerView.invalidate()
            }else{
                showPopUp("please add text sticker")
            }
        }
        findViewById<ImageView>(R.id.iv_close_textlayout).setOnClickListener {
            closeView(mLlTextTools)
        }
        val sbTextSize = findViewById<SeekBar>(R.id.sb_text_size)
        sbTextSize.progressDrawable.setColorFilter(mDeFocusedColor, PorterDuff.Mode.SRC_ATOP)
        sbTextSize.thumb.setColorFilter(mDeFocusedColor, PorterDuff.Mode.SRC_ATOP)
        sbTextSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (mTextStickerView.getCurrentSticker() is TextSticker) {
                    (mTextStickerView.getCurrentSticker() as TextSticker).setTextsize(progress)
                    mTextStickerView.invalidate()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })


        val sbTextShadow = findViewById<SeekBar>(R.id.sb_text_shadow)
        sbTextShadow.progressDrawable.setColorFilter(mDeFocusedColor, PorterDuff.Mode.SRC_ATOP)
        sbTextShadow.thumb.setColorFilter(mDeFocusedColor, PorterDuff.Mode.SRC_ATOP)
        sbTextShadow.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (mTextStickerView.getCurrentSticker() is TextSticker) {
                    (mTextStickerView.getCurrentSticker() as TextSticker).setShadow(progress / 8)
                    mTextStickerView.invalidate()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })

        val sbTextOpacity = findViewById<SeekBar>(R.id.sb_text_opacity)
        sbTextOpacity.progressDrawable.setColorFilter(mDeFocusedColor, PorterDuff.Mode.SRC_ATOP)
        sbTextOpacity.thumb.setColorFilter(mDeFocusedColor, PorterDuff.Mode.SRC_ATOP)
        // Set before the listener is attached, so this assignment changes no sticker. Later
        // progress is divided by 1.2 and truncated: 255 gives 212 and 120 gives 100.
        sbTextOpacity.progress = 255
        sbTextOpacity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (mTextStickerView.getCurrentSticker() is TextSticker) {
                    (mTextStickerView.getCurrentSticker() as TextSticker).setAlpha((progress / 1.2).toInt())
                    mTextStickerView.invalidate()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })





        // The four corner icons are installed before any sticker is added.
        setIcons()

        mTextStickerView.setLocked(false)
        mTextStickerView.setConstrained(true)
        mSticker = TextSticker(this)
        mFontProvider = FontProvider(
            resources
        )
        val drawable = ContextCompat.getDrawable(
            this,
            R.drawable.sticker_transparent_background
        )
        if (drawable != null) {
            mSticker!!.setDrawable(drawable)
        }
        mSticker!!.setText("Hello, world!")
        mSticker!!.setTextColor(Color.BLACK)
        mSticker!!.setTextAlign(Layout.Alignment.ALIGN_CENTER)
        mSticker!!.resizeText()

        mTextStickerView.setOnStickerOperationListener(object :
            TextStickerView.OnStickerOperationListener {
            override fun onStickerAdded(sticker: Sticker) {

            }

            override fun onStickerClicked(sticker: Sticker) {
                // Clicking a text sticker closes the other panels, opens the text tools and moves
                // the size and shadow sliders to the sticker's values. Setting progress calls
                // onProgressChanged when the value differs, so the truncated size and rounded
                // shadow go back to the sticker; for example, a size of 24.6 becomes 24.
                hideAll()
                openView(mLlTextTools)
                if (mTextStickerView.getCurrentSticker() is TextSticker) {
                    sbTextSize.progress = (mTextStickerView.getCurrentSticker() as TextSticker).getTextsize().toInt()
                    sbTextShadow.progress = (mTextStickerView.getCurrentSticker() as TextSticker).getShadowValue() * 8
                }
            }

            override fun onStickerDeleted(sticker: Sticker) {
                // Deleting a text sticker closes every panel, the text tools included.
                hideAll()
            }

            override fun onStickerDragFinished(sticker: Sticker) {
                // A finished drag opens the tools and syncs the sliders the same way a click does.
                hideAll()
                openView(mLlTextTools)
                if (mTextStickerView.getCurrentSticker() is TextSticker) {
                    sbTextSize.progress = (mTextStickerView.getCurrentSticker() as TextSticker).getTextsize().toInt()
                    sbTextShadow.progress = (mTextStickerView.getCurrentSticker() as TextSticker).getShadowValue() * 8
                }
            }

            override fun onStickerDoubleTapped(sticker: Sticker) {
                // Opens the input dialog filled with the tapped sticker's text. OK in that dialog
                // adds a new TextSticker through addText, and this listener leaves the tapped one
                // as it is.
                if (mTextStickerView.getCurrentSticker() is TextSticker) {
                    val txt = (mTextStickerView.getCurrentSticker() as TextSticker).getText()
                    if (txt?.isNotEmpty()!!) {
                        addText(txt)
                    }else{
                        addText("")
                    }
                }
            }

            override fun onStickerFlipped(sticker: Sticker) {

            }

            override fun onStickerTouchedDown(sticker: Sticker) {

            }

            override fun onStickerZoomFinished(sticker: Sticker) {

            }

            override fun onStickerNotClicked(){
                // A tap on empty space only redraws the view, and only when the current sticker is
                // a TextSticker.
                if (mTextStickerView.getCurrentSticker() is TextSticker) {
                    mTextStickerView.invalidate()
                }
            }
        })

        setAdaptersforText()
    }

    private fun setIcons() {
        // Corner icons: delete at top right, resize at bottom right, horizontal flip at top left
        // and vertical flip at bottom left; each icon's event object handles touches on it.
        val deleteIcon = BitmapStickerIcon(
            ContextCompat.getDrawable(
                this,
                R.drawable.icon_delete
            ),
            BitmapStickerIcon.RIGHT_TOP
        )
        deleteIcon.setIconEvent(DeleteIconEvent())
        val zoomIcon = BitmapStickerIcon(
            ContextCompat.getDrawable(
                this,
                R.drawable.icon_resize
            ),
            BitmapStickerIcon.RIGHT_BOTTOM
        )
        zoomIcon.setIconEvent(ZoomIconEvent())
        val flipIcon = BitmapStickerIcon(
            ContextCompat.getDrawable(
                this,
                R.drawable.icon_flip
            ),
            BitmapStickerIcon.LEFT_TOP
        )
        flipIcon.setIconEvent(FlipHorizontallyEvent())
        val flipVerticalIcon = BitmapStickerIcon(
            ContextCompat.getDrawable(
                this,
                R.drawable.icon_flip_vertical
            ),
            BitmapStickerIcon.LEFT_BOTTOM
        )
        flipVerticalIcon.setIconEvent(FlipVerticallyEvent())
        mTextStickerView.setIcons(Arrays.asList(deleteIcon, zoomIcon, flipIcon, flipVerticalIcon))
    }


    private fun addText(text: String) {
        // Shows the text input dialog. OK with empty text does nothing and keeps the dialog open.
        // Otherwise a centred white TextSticker is built, sized by resizeText after its text and
        // drawable are set, and added to mTextStickerView. Cancel closes the dialog without
        // changes.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_textsticker)
        val userInputDialogEditText = dialog.findViewById<EditText>(R.id.dialogEditText)
        val userInputDialogOk = dialog.findViewById<TextView>(R.id.dialog_ok)
        val userInputDialogCancel = dialog.findViewById<TextView>(R.id.dialog_cancel)
        if (text.isEmpty()) {
            userInputDialogEditText.hint = "Enter Text"
        } else {
            userInputDialogEditText.setText(text)
        }

        userInputDialogEditText.hint = "Enter Text"
        userInputDialogEditText.requestFocus()
        userInputDialogOk.setOnClickListener {
            if (userInputDialogEditText.text.isNotEmpty()) {
                val sticker = TextSticker(this)
                sticker.setText(userInputDialogEditText.text.toString())
                val drawable = ContextCompat.getDrawable(
                    this,
                    R.drawable.sticker_transparent_background
                )
                sticker.setDrawable(drawable!!)
                sticker.setTextAlign(Layout.Alignment.ALIGN_CENTER)
                sticker.resizeText()
                sticker.setTextColor(ContextCompat.getColor(this, R.color.colorwhite))
                mTextStickerView.addSticker(sticker)
                showPopUp("Double tap text to edit text")
                dialog.cancel()
            }
        }
        userInputDialogCancel.setOnClickListener { dialog.cancel() }
        dialog.show()
    }

    private fun setAdaptersforText() {
        findViewById<RecyclerView>(R.id.rv_text_font).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_text_font).adapter = RvFontAdapter(this, object : RvFontAdapter.OnFontClickListener{
            // resizeText runs after setTypeface, so the sticker is resized for the new typeface
            // before the redraw.
            override fun onFontClick(typeface: Typeface) {
                if (mTextStickerView.getCurrentSticker() is TextSticker) {
                    (mTextStickerView.getCurrentSticker() as TextSticker).setTypeface(typeface)
                    (mTextStickerView.getCurrentSticker() as TextSticker).resizeText()
                    mTextStickerView.invalidate()
                }

            }
        })

        findViewById<RecyclerView>(R.id.rv_text_color).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_text_color).adapter = RvTextColorAdapter(this, object : RvTextColorAdapter.OnTextColorClickListener{
            override fun onColorClick(position: Int) {
                // position indexes AppResources.mColorArray, whose entries are colour resource ids
                // that ContextCompat.getColor turns into colour values.
                if (mTextStickerView.getCurrentSticker() is TextSticker) {
                    (mTextStickerView.getCurrentSticker() as TextSticker).setTextColor(ContextCompat.getColor(this@Edit2Activity,
                        AppResources.mColorArray[position]))
                    mTextStickerView.invalidate()
                }
            }

        })
    }

    companion object {
        /**
         * Request codes for the two editor activities. The storage permission request also uses 1,
         * but permission results come through a different callback than activity results. The
         * TYPE_ values are passed to the sub-category adapter.
         */
        private const val RC_STICKER_PAINT_ACTIVITY = 1
        private const val RC_ERASE_CROP_ACTIVITY = 2
        const val TYPE_STICKERS = "stickers"
        const val TYPE_OVERLAYS = "overlays"
    }
}
