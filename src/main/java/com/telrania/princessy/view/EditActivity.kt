/*
 * Runs the first editing screen: a photo resized to fit the frame is overlaid with tagged sticker
 * views and an optional downloaded background, then flattened and passed on. Each category button
 * shows one pager of sticker fragments. A pick comes back through addSticker, and
 * addStickerToLayout uses the sticker's tag to replace, pair or add a view; positionStickers then
 * restores a fixed stacking order. The selected sticker, mImageStickerView, is what the dials,
 * flip, delete, paint and erase act on, unless main-image edit mode is on. Bitmaps go to the
 * presenter, and edited files return through onActivityResult by request code.
 */
package com.telrania.princessy.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.viewpager.widget.ViewPager

import com.telrania.princessy.R
import com.telrania.princessy.adapters.PrincessPagerAdapter
import com.telrania.princessy.adapters.RvBgCategoryAdapter
import com.telrania.princessy.adapters.RvBgSubCategoryAdapter
import com.telrania.princessy.admobAds.loadInterstitial
import com.telrania.princessy.admobAds.showInterstitial
import com.telrania.princessy.customViews.NewStickerView
import com.telrania.princessy.network.model.BgModel
import com.telrania.princessy.network.model.BgModelCategory
import com.telrania.princessy.presenters.EditPresenter
import com.telrania.princessy.utils.BitmapResizer
import com.telrania.princessy.utils.CheckNetworkStatus
import com.telrania.princessy.utils.HideStatusBar
import com.telrania.princessy.utils.MultiTouchListener
import com.telrania.princessy.utils.MyUtils
import com.telrania.princessy.utils.ProgressDialog
import com.telrania.princessy.utils.SizeUtils
import com.telrania.princessy.view.fragments.EditFragment
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import io.feeeei.circleseekbar.CircleSeekBar

/**
 * Acts as the presenter's view, so EditPresenter can show progress and popups and open child
 * screens here. It is also the fragments' callback, so sticker picks arrive through addSticker.
 */
class EditActivity : AppCompatActivity(), EditPresenter.View,
        EditFragment.Callback {
    private var mProgressDialog: ProgressDialog? = null
    private var mRvBgCategories: RecyclerView? = null
    private var mRvBgSubCategories: RecyclerView? = null
    private var mTvSuits: TextView? = null
    private var mIvSuits: ImageView? = null
    private var mLlSuits: LinearLayout? = null
    private var mLlAngel: LinearLayout? = null
    private var mLlCrowns: LinearLayout? = null
    private var mLlHairs: LinearLayout? = null
    private var mLlStyles: LinearLayout? = null
    private var mLlBeauty: LinearLayout? = null
    private var mLlBackground: LinearLayout? = null
    private var mLlNext: LinearLayout? = null
    private var mIvAngel: ImageView? = null
    private var mIvCrowns: ImageView? = null
    private var mIvHairs: ImageView? = null
    private var mIvStyles: ImageView? = null
    private var mIvBeauty: ImageView? = null
    private var mIvBackground: ImageView? = null
    private var mIvNext: ImageView? = null
    private var mTvAngel: TextView? = null
    private var mTvCrowns: TextView? = null
    private var mTvHairs: TextView? = null
    private var mTvStyles: TextView? = null
    private var mTvBeauty: TextView? = null
    private var mTvBackground: TextView? = null
    private var mTvNext: TextView? = null
    private var mLlVpSuits: LinearLayout? = null
    private var mLlVpAngel: LinearLayout? = null
    private var mLlVpCrowns: LinearLayout? = null
    private var mLlVpHairs: LinearLayout? = null
    private var mLlVpStyles: LinearLayout? = null
    /**
     * Holds every sticker view. Its child order is the stacking order that positionStickers sets,
     * and each child's tag is the getTag string it was created with.
     */
    private var mFlStickers: FrameLayout? = null
    private var mFlAlpha: FrameLayout? = null
    private var mFLRotation: FrameLayout? = null
    /**
     * Row of flip, delete, paint and erase buttons for the selected sticker. It is shown when a
     * sticker is added or touched.
     */
    private var mLlStickerMenu: LinearLayout? = null
    private var mLlPrev: LinearLayout? = null
    private var mIvPrev: ImageView? = null
    private var mTvPrev: TextView? = null
    /**
     * Slide animations loaded in onCreate and played by openView and closeView.
     */
    private var mBottomUp: Animation? = null
    private var mBottomDown: Animation? = null
    private var mTvImageEditMode: TextView? = null
    private var mIvMain: ImageView? = null
    private var mFlSave: FrameLayout? = null
    /**
     * True while the main photo, not a sticker, is being edited. The princess button toggles it,
     * and the alpha dial reads it to choose between the photo and the selected sticker.
     */
    private var mIsImageEditable: Boolean = false
    private var mEditPresenter: EditPresenter? = null
    /**
     * Assigned in onCreate only when the intent's path resizes to a bitmap, and replaced by beauty
     * and image-erase results. The beauty and image-erase buttons read it.
     */
    private lateinit var mMainBitmap: Bitmap
    /**
     * The currently selected sticker, the target of flip, delete, paint, erase and both dials. It
     * is set when a sticker is added, tapped or picked by tag, and it is null after the last
     * sticker is deleted.
     */
    private var mImageStickerView: NewStickerView? = null
    private var mHandler: Handler? = null
    private var mTabSuits: TabLayout? = null
    private var mTabAngel: TabLayout? = null
    private var mTabCrowns: TabLayout? = null
    private var mTabHairs: TabLayout? = null
    private var mTabStyles: TabLayout? = null
    private var mVpSuits: ViewPager? = null
    private var mVpAngel: ViewPager? = null
    private var mVpCrowns: ViewPager? = null
    private var mVpHairs: ViewPager? = null
    private var mVpStyles: ViewPager? = null
    /**
     * Resolved from colour resources in onCreate. changeClickedImageColor uses the focused colours
     * for the active button and the defocused one for the previous button.
     */
    private var mFocusedColor: Int =0

    private var mTextFocusedColor: Int =0
    private var mDeFocusedColor: Int =0

    /**
     * Replaced in onCreate by the display width minus the category column. With a 1080 px display
     * the column is 216 px and this becomes 864 px, so onBgLoaded makes each of its two grid
     * columns 432 px.
     */
    private var mRvBackgroundWidth: Int = 300

    private var mRvBackgroundCategoryWidth: Int = 200
    private var mDisplayWidth: Int = 0
    private var mDisplayHeight: Int = 0
    /**
     * Height of the editing frame: display height minus 120 dp and the action bar. On a 2000 px
     * display at density 3 with a 168 px action bar, that is 2000 - (360 + 168) = 1472 px.
     */
    private var mLayoutHeight: Int = 0
    private var mHsvButtons: HorizontalScrollView? = null
    /**
     * Sticker tile size handed to the pagers: a fifth of the display width, and 85 dp tall.
     */
    private var mItemWidth: Int = 0
    private var mItemHeight: Int = 0

    /**
     * Tab titles passed to the pager adapters in setPagerAdapter.
     */
    private var mArrSuitsNames: Array<String> = arrayOf("Face Style", "Free Style", "Neck Style")

    /**
     * Page order matches getTag type 1, so when the page-change listener selects stickers, pages
     * 0, 1 and 2 pick the Feather, Wand and Wing tags.
     */
    private var mArrAngelsNames: Array<String> = arrayOf("Feather", "Wand", "Wing")

    private var mArrCrownsNames: Array<String> = arrayOf("Diamond", "Metalic", "Floral")

    private var mArrHairsNames: Array<String> = arrayOf("Long", "Short", "Curly")

    /**
     * Order matches getTag type 4: page 2 is the EarRings tag and page 4 the Glitter tag.
     */
    private val mArrStylesNames = arrayOf<String>("Sunglass", "Chains", "Ear Hangings", "Eyes", "Glitters")



    /**
     * Puts every category named Princess (in any case) first and fetches its backgrounds at once.
     * It then appends the other categories in their original order and binds the list; tapping a
     * category fetches that category's backgrounds. Each refcode is parsed as an Int, so a
     * non-numeric one throws NumberFormatException.
     */
    override fun onBgCategoryLoaded(bgModel: BgModelCategory) {
        val categories = ArrayList<BgModelCategory.Categories>()
        run {
            var k = 0
            val length = bgModel.list.size
            while (k < length) {
                if (bgModel.list.get(k).categoryName.equals("Princess", ignoreCase = true)) {
                    categories.add(bgModel.list.get(k))
                    mEditPresenter!!.getBackgrounds(Integer.parseInt(bgModel.list.get(k).refcode))
                }
                k++
            }
        }
        // When no Princess category exists, the first category is fetched instead. At j = 0 the
        // list is empty, so getBackgrounds runs for item 0; item 0 is then added, and the size
        // check fails for every later j. An empty list fetches nothing.
        val length = bgModel.list.size
        for (j in 0 until length) {
            if (categories.size == 0) {
                mEditPresenter!!.getBackgrounds(Integer.parseInt(bgModel.list.get(0).refcode))
            }
            if (bgModel.list.get(j).categoryName.equals("Princess", ignoreCase = true)) continue
            categories.add(bgModel.list.get(j))
        }
        // The reordered list is written back into the model before the adapter receives it.
        bgModel.list = categories
        mRvBgCategories!!.adapter = RvBgCategoryAdapter(this, mRvBackgroundCategoryWidth,
                bgModel,
                object : RvBgCategoryAdapter.OnClickListener {
                    override fun onClick(refCode: Int) {
                        mEditPresenter!!.getBackgrounds(refCode)
                    }
                })

    }

    /**
     * Switches the background grid from the GridLayoutManager set in onCreate to a two-column
     * vertical staggered grid. Each tile is half of mRvBackgroundWidth wide.
     */
    override fun onBgLoaded(bgModel: BgModel) {
        mRvBgSubCategories!!.setLayoutManager(StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL))
        val size = mRvBackgroundWidth / 2
        val onClickListener = object : RvBgSubCategoryAdapter.OnClickListener {
            // A failed load leaves the background panel open so another image can be picked, and
            // it closes the progress dialog the adapter opened.
            override fun loadingFailed() {
                showPopUp("ImageLoadingFailed")
                openView(findViewById(R.id.ll_server_background))
                dismissProgressDialog()
            }

            // A loaded image becomes the background of mFlSave, so it sits behind the photo in the
            // captured result, and the panel closes.
            override fun onClick(bitmap: Bitmap) {
                setBackground(bitmap)
                closeView(findViewById(R.id.ll_server_background))
                dismissProgressDialog()
            }

            // The adapter opens the shared progress dialog while it fetches a picked image.
            override fun showProgressDialog() {
                this@EditActivity.showProgressDialog("Loading Image...")
            }
        }
        mRvBgSubCategories!!.setAdapter(RvBgSubCategoryAdapter(
                this, layoutInflater, bgModel, size, onClickListener))
    }

    /**
     * Binds views, sizes the frame from the display, loads the photo, wires every button and dial,
     * and starts the category request. initViewPagers must run before setPagerAdapter and before
     * the click handlers, which dereference the pager fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HideStatusBar.hideStatusBar(this)
        setContentView(R.layout.activity_edit)
        mFocusedColor = ContextCompat.getColor(this, R.color.colorFocused)
        mTextFocusedColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        mDeFocusedColor = ContextCompat.getColor(this, R.color.colorDeFocused)
        // Loads the same ad unit that openEdit2Activity later shows before moving on.
        loadInterstitial(this, getString(R.string.admob_full_id)) { }
        mDisplayWidth = this.resources.displayMetrics.widthPixels
        mDisplayHeight = this.resources.displayMetrics.heightPixels
        mRvBgSubCategories = findViewById(R.id.rv_bg_sub_categories)
        mRvBgCategories = findViewById(R.id.rv_bg_categories)
        mLlSuits = findViewById(R.id.ll_suits)
        mLlAngel = findViewById(R.id.ll_angel)
        mLlCrowns = findViewById(R.id.ll_crowns)
        mLlHairs = findViewById(R.id.ll_hairs)
        mLlStyles = findViewById(R.id.ll_styles)
        mLlBeauty = findViewById(R.id.ll_beauty)
        mLlBackground = findViewById(R.id.ll_backgrounds)
        mLlNext = findViewById(R.id.ll_next)
        mIvAngel = findViewById(R.id.iv_angel)
        mIvSuits = findViewById(R.id.iv_suits)
        mIvCrowns = findViewById(R.id.iv_crowns)
        mIvHairs = findViewById(R.id.iv_hairs)
        mIvStyles = findViewById(R.id.iv_styles)
        mIvBeauty = findViewById(R.id.iv_beauty)
        mIvBackground = findViewById(R.id.iv_background)
        mIvNext = findViewById(R.id.iv_next)
        mTvAngel = findViewById(R.id.tv_angel)
        mTvSuits = findViewById(R.id.tv_suits)
        mTvCrowns = findViewById(R.id.tv_crowns)
        mTvHairs = findViewById(R.id.tv_hairs)
        mTvStyles = findViewById(R.id.tv_styles)
        mTvBeauty = findViewById(R.id.tv_beauty)
        mTvBackground = findViewById(R.id.tv_background)
        mTvNext = findViewById(R.id.tv_next)
        mFlStickers = findViewById(R.id.fl_stickers)
        mFlAlpha = findViewById(R.id.fl_alpha)
        mFLRotation = findViewById(R.id.fl_rotation)
        mLlStickerMenu = findViewById(R.id.ll_sticker_menu)
        mTvImageEditMode = findViewById(R.id.tv_image_edit_mode)
        mIvMain = findViewById(R.id.iv_main)
        mFlSave = findViewById(R.id.fl_save)
        mHsvButtons = findViewById(R.id.hsv_buttons)
        initViewPagers()
        mBottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up)
        mBottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down)
        // The category column takes one fifth of the width, and the background grid takes the
        // rest.
        mRvBackgroundCategoryWidth = mDisplayWidth / 5
        mRvBackgroundWidth = mDisplayWidth - mRvBackgroundCategoryWidth
        mRvBgCategories!!.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        mRvBgSubCategories!!.setLayoutManager(GridLayoutManager(this, 2))
        mItemHeight = SizeUtils.convertDpToPx(85, this)
        mItemWidth = mDisplayWidth / 5
        // The image path is read from the intent under a string-resource key; the same key carries
        // paths to and from the child activities.
        val imagePath = intent.getStringExtra(getString(R.string.text_image_path))
        mLayoutHeight = mDisplayHeight - (SizeUtils.convertDpToPx(120, this) + SizeUtils.getActionBarHeight(this))
        // The photo is shown, the frames sized and the pager adapters set only when a path is
        // present and resizes to a non-null bitmap. Otherwise a popup reports the error and
        // mMainBitmap stays unassigned.
        if (imagePath != null && BitmapResizer().resizeBitmap(imagePath, mDisplayWidth, mLayoutHeight) != null) {
            mMainBitmap = BitmapResizer().resizeBitmap(imagePath, mDisplayWidth, mLayoutHeight)!!
            mIvMain!!.setImageBitmap(mMainBitmap)
            // mFlSave is given exactly the frame size and centred, because getBitmap captures this
            // view when moving to the next screen.
            val layoutParams = FrameLayout.LayoutParams(mDisplayWidth, mLayoutHeight)
            layoutParams.gravity = Gravity.CENTER
            mFlSave!!.layoutParams = layoutParams
            findViewById<FrameLayout>(R.id.fl_container).layoutParams = RelativeLayout.LayoutParams(mDisplayWidth, mLayoutHeight)
            setPagerAdapter()
        } else {
            showPopUp(getString(R.string.text_unknown_error))
        }
        // Suits starts as the highlighted button. mIvPrev is still null here, so no previous
        // button is reset.
        changeClickedImageColor(mLlSuits!!, mIvSuits!!, mTvSuits!!)
        mEditPresenter = EditPresenter(this)
        mProgressDialog = ProgressDialog(this)
        mProgressDialog!!.setCancelable(false)
        // The categories come back through onBgCategoryLoaded, which in turn requests a first set
        // of backgrounds.
        mEditPresenter!!.getBackgroundCategories()
        showSeekbars()
        mHandler = Handler()
        // The button strip scrolls to its right end after 1.5 s and back to the left at 3 s.
        mHsvButtons!!.postDelayed({
            mHsvButtons!!.fullScroll(View.FOCUS_RIGHT)
        }, 1500)
        mHsvButtons!!.postDelayed({
            mHsvButtons!!.fullScroll(View.FOCUS_LEFT)
        }, 3000)
        // A suit sticker (type 0, tag "Suit") is placed at startup, so later suit picks replace
        // this view rather than adding another.
        addStickerToLayout(R.drawable.image_suit_face_01, 0, 0)
        // Each sticker category button runs the same steps. It highlights itself, animates the
        // princess button and hides every panel and dial. It then shows its own pager at page 0
        // and selects existing stickers with that page's tag, which brings back the menu and dials
        // only if such a sticker exists.
        mLlSuits!!.setOnClickListener {
            changeClickedImageColor(mLlSuits!!, mIvSuits!!, mTvSuits!!)
            animateFab()
            hideAll()
            mLlVpSuits!!.visibility = View.VISIBLE
            mVpSuits!!.setCurrentItem(0)
            enableStickerTouch(getTag(0, 0))
        }
        mLlAngel!!.setOnClickListener {
            changeClickedImageColor(mLlAngel!!, mIvAngel!!, mTvAngel!!)
            animateFab()
            hideAll()
            mVpAngel!!.setCurrentItem(0)
            mLlVpAngel!!.visibility = View.VISIBLE
            enableStickerTouch(getTag(1, 0))
        }
        mLlCrowns!!.setOnClickListener {
            changeClickedImageColor(mLlCrowns!!, mIvCrowns!!, mTvCrowns!!)
            animateFab()
            hideAll()
            mVpCrowns!!.setCurrentItem(0)
            mLlVpCrowns!!.visibility = View.VISIBLE
            enableStickerTouch(getTag(2, 0))
        }
        mLlHairs!!.setOnClickListener {
            changeClickedImageColor(mLlHairs!!, mIvHairs!!, mTvHairs!!)
            animateFab()
            hideAll()
            mVpHairs!!.setCurrentItem(0)
            mLlVpHairs!!.visibility = View.VISIBLE
            enableStickerTouch(getTag(3, 0))
        }
        mLlStyles!!.setOnClickListener {
            changeClickedImageColor(mLlStyles!!, mIvStyles!!, mTvStyles!!)
            animateFab()
            hideAll()
            mVpStyles!!.setCurrentItem(0)
            mLlVpStyles!!.visibility = View.VISIBLE
            enableStickerTouch(getTag(4, 0))
        }
        // Beauty works on the whole photo. The presenter receives the current main bitmap, and
        // openBeautyActivity tags the launch with RC_BEAUTY_ACTIVITY so the result replaces the
        // photo.
        mLlBeauty!!.setOnClickListener {
            changeClickedImageColor(mLlBeauty!!, mIvBeauty!!, mTvBeauty!!)
            mEditPresenter!!.onBeautyClick(mMainBitmap, this)
        }
        // The background panel needs a network connection. The sticker menu is hidden either way.
        mLlBackground!!.setOnClickListener {
            changeClickedImageColor(mLlBackground!!, mIvBackground!!, mTvBackground!!)
            mLlStickerMenu!!.visibility = View.GONE
            if (CheckNetworkStatus().isNetworkAvailable(this)) {
                openView(findViewById(R.id.ll_server_background))
            } else {
                showPopUp("Please Enable Internet")
            }
        }
        // Every sticker's border is hidden before capture so borders do not appear in the
        // flattened bitmap. The cast holds because this class only adds NewStickerView children to
        // mFlStickers.
        mLlNext!!.setOnClickListener {
            changeClickedImageColor(mLlNext!!, mIvNext!!, mTvNext!!)
            run {
                var i = 0
                val childcount = mFlStickers!!.childCount
                while (i < childcount) {
                    val mNewStickerView = mFlStickers!!.getChildAt(i) as NewStickerView
                    mNewStickerView.setBorderVisibility(false)
                    i++
                }
            }
            mEditPresenter!!.onNextClick(getBitmap(), this)
        }
        // Toggles main-image edit mode. On the off path the flag is already false, so
        // disableImageEditMode skips its own popup and only the popup here shows.
        findViewById<ImageView>(R.id.iv_princess).setOnClickListener {
            mIsImageEditable = !mIsImageEditable
            animateFab()
            if (mIsImageEditable) {
                enableImageEditMode()
            } else {
                showPopUp("Main Image EditMode Disabled")
                disableImageEditMode()
            }
        }
        findViewById<ImageView>(R.id.iv_background_back).setOnClickListener {
            closeView(findViewById(R.id.ll_server_background))
        }
        // Erasing the photo goes through the presenter. openEraseActivityforImage tags the launch
        // with RC_ERASE_ACTIVITY, so the result replaces the photo rather than a sticker.
        findViewById<ImageView>(R.id.iv_image_erase).setOnClickListener {
            mEditPresenter!!.onImageEraseClick(mMainBitmap, this)
        }
        findViewById<ImageView>(R.id.iv_sticker_delete_edit).setOnClickListener { onStickerDeleteClick() }
        findViewById<ImageView>(R.id.iv_sticker_flip_edit).setOnClickListener { animateStickerFlip() }
        findViewById<ImageView>(R.id.iv_sticker_paint_edit).setOnClickListener { onStickerPaintClick() }
        findViewById<ImageView>(R.id.iv_sticker_erase_edit).setOnClickListener { onStickerEraseClick() }
        // The help video opens with the intent limited to the YouTube app package. If that app is
        // missing, ActivityNotFoundException shows a popup; other failures are only logged.
        findViewById<ImageView>(R.id.iv_image_help).setOnClickListener {
            if (CheckNetworkStatus().isNetworkAvailable(this)) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/example-video"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setPackage("com.google.android.youtube")
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    showPopUp("Youtube is Not Available")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                showPopUp("please Enable Internet")
            }
        }
        // Only the Angel and Styles pagers need page listeners, because their pages map to
        // different tags. Every Suits, Crowns and Hairs page shares one tag per type.
        mVpAngel!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                enableStickerTouch(getTag(1, position))
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        mVpStyles!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                enableStickerTouch(getTag(4, position))
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // The alpha dial starts at 255, fully opaque, and the rotation dial at 360, which looks
        // the same as 0 degrees.
        findViewById<CircleSeekBar>(R.id.cs_alpha).setCurProcess(255)
        findViewById<CircleSeekBar>(R.id.cs_rotation).setCurProcess(360)
        // In main-image edit mode the dial sets the photo ImageView's alpha. Otherwise it sets the
        // selected sticker's bitmap alpha, and with no selection it does nothing.
        findViewById<CircleSeekBar>(R.id.cs_alpha).setOnSeekBarChangeListener(CircleSeekBar.OnSeekBarChangeListener { circleSeekBar, progress ->
            if (mIsImageEditable) {
                mIvMain!!.imageAlpha = progress
            } else {
                mImageStickerView?.setBitmapAlpha(progress)
            }
        })
        // Rotates the selected sticker view itself by the dial value in degrees; with no selection
        // nothing happens.
        findViewById<CircleSeekBar>(R.id.cs_rotation).setOnSeekBarChangeListener(CircleSeekBar.OnSeekBarChangeListener { circleSeekBar, progress ->
            mImageStickerView?.rotation = progress.toFloat()
        })
    }

    /**
     * The presenter is released before the activity's own teardown.
     */
    override fun onDestroy() {
        mEditPresenter!!.onDestroy()
        super.onDestroy()
    }

    /**
     * The fourth argument is the sticker type, the same number the category buttons pass to
     * getTag: 0 Suits, 1 Angel, 2 Crowns, 3 Hairs, 4 Styles. Suits and Hairs use tiles a fifth of
     * the screen wide, while Angel, Crowns and Styles use square tiles of the 85 dp height.
     */
    private fun setPagerAdapter() {
        mVpSuits!!.setAdapter(PrincessPagerAdapter(supportFragmentManager, mArrSuitsNames, 0, mItemWidth, mItemHeight))
        mVpAngel!!.setAdapter(PrincessPagerAdapter(supportFragmentManager, mArrAngelsNames, 1, mItemHeight, mItemHeight))
        mVpCrowns!!.setAdapter(PrincessPagerAdapter(supportFragmentManager, mArrCrownsNames, 2, mItemHeight, mItemHeight))
        mVpHairs!!.setAdapter(PrincessPagerAdapter(supportFragmentManager, mArrHairsNames, 3, mItemWidth, mItemHeight))
        mVpStyles!!.setAdapter(PrincessPagerAdapter(supportFragmentManager, mArrStylesNames, 4, mItemHeight, mItemHeight))
    }

    /**
     * Binds each pager's container, pager and tab strip and links them. Suits, Crowns and Hairs
     * use fixed full-width tabs, while Angel and Styles use scrollable, centred tabs.
     */
    private fun initViewPagers() {
        mLlVpSuits = findViewById(R.id.ll_vp_suits)
        mVpSuits = findViewById(R.id.vp_suits)
        mTabSuits = findViewById(R.id.tab_suits)
        mTabSuits!!.setupWithViewPager(mVpSuits)
        mTabSuits!!.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorFocused))
        mTabSuits!!.setTabIndicatorFullWidth(true)
        mTabSuits!!.setTabGravity(TabLayout.GRAVITY_FILL)
        mTabSuits!!.setTabMode(TabLayout.MODE_FIXED)
        mTabSuits!!.setTabTextColors(ContextCompat.getColor(this, R.color.colorLightWeight), Color.WHITE)
        mLlVpAngel = findViewById(R.id.ll_vp_angel)
        mVpAngel = findViewById(R.id.vp_angel)
        mTabAngel = findViewById(R.id.tab_angel)
        mTabAngel!!.setupWithViewPager(mVpAngel)
        mTabAngel!!.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorFocused))
        mTabAngel!!.setTabIndicatorFullWidth(true)
        mTabAngel!!.setTabGravity(TabLayout.GRAVITY_CENTER)
        mTabAngel!!.setTabMode(TabLayout.MODE_SCROLLABLE)
        mTabAngel!!.setTabTextColors(ContextCompat.getColor(this, R.color.colorLightWeight), Color.WHITE)
        mLlVpCrowns = findViewById(R.id.ll_vp_crowns)
        mVpCrowns = findViewById(R.id.vp_crowns)
        mTabCrowns = findViewById(R.id.tab_crowns)
        mTabCrowns!!.setupWithViewPager(mVpCrowns)
        mTabCrowns!!.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorFocused))
        mTabCrowns!!.setTabIndicatorFullWidth(true)
        mTabCrowns!!.setTabGravity(TabLayout.GRAVITY_FILL)
        mTabCrowns!!.setTabMode(TabLayout.MODE_FIXED)
        mTabCrowns!!.setTabTextColors(ContextCompat.getColor(this, R.color.colorLightWeight), Color.WHITE)
        mLlVpHairs = findViewById(R.id.ll_vp_hairs)
        mVpHairs = findViewById(R.id.vp_hairs)
        mTabHairs = findViewById(R.id.tab_hairs)
        mTabHairs!!.setupWithViewPager(mVpHairs)
        mTabHairs!!.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorFocused))
        mTabHairs!!.setTabIndicatorFullWidth(true)
        mTabHairs!!.setTabGravity(TabLayout.GRAVITY_FILL)
        mTabHairs!!.setTabMode(TabLayout.MODE_FIXED)
        mTabHairs!!.setTabTextColors(ContextCompat.getColor(this, R.color.colorLightWeight), Color.WHITE)
        mLlVpStyles = findViewById(R.id.ll_vp_styles)
        mVpStyles = findViewById(R.id.vp_styles)
        mTabStyles = findViewById(R.id.tab_styles)
        mTabStyles!!.setupWithViewPager(mVpStyles)
        mTabStyles!!.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorFocused))
        mTabStyles!!.setTabIndicatorFullWidth(true)
        mTabStyles!!.setTabGravity(TabLayout.GRAVITY_CENTER)
        mTabStyles!!.setTabMode(TabLayout.MODE_SCROLLABLE)
        mTabStyles!!.setTabTextColors(ContextCompat.getColor(this, R.color.colorLightWeight), Color.WHITE)
    }

    /**
     * Sets the bitmap as the view background of mFlSave, so it fills the captured frame behind its
     * children.
     */
    private fun setBackground(bitmap: Bitmap) {
        mFlSave!!.background = BitmapDrawable(resources, bitmap)
    }

    /**
     * Switches the dials and touch to the photo. It hides the sticker menu, every border, the help
     * button and the rotation dial, shows the erase button and alpha dial, and lets the photo be
     * moved with multi-touch.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun enableImageEditMode() {
        mTvImageEditMode!!.visibility = View.VISIBLE
        showPopUp("Main Image EditMode Enabled")
        mLlStickerMenu!!.visibility = View.GONE
        findViewById<ImageView>(R.id.iv_image_erase).visibility = View.VISIBLE
        mIvMain!!.setOnTouchListener(MultiTouchListener { })
        var i = 0
        val childcount = mFlStickers!!.childCount
        while (i < childcount) {
            val mNewStickerView = mFlStickers!!.getChildAt(i) as NewStickerView
            mNewStickerView.setBorderVisibility(false)
            i++
        }
        findViewById<ImageView>(R.id.iv_image_help).visibility = View.GONE
        hideSeekbars()
        mFlAlpha!!.visibility = View.VISIBLE
    }

    /**
     * Returns touch to the stickers. The popup appears only if the mode was actually on, so calls
     * from addSticker while the mode is off show nothing. If any sticker exists, those sharing the
     * selected sticker's tag are highlighted again.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun disableImageEditMode() {
        mTvImageEditMode!!.visibility = View.GONE
        if (mIsImageEditable) {
            mIsImageEditable = false
            showPopUp("Main Image EditMode Disabled")
        }
        findViewById<ImageView>(R.id.iv_image_help).visibility = View.VISIBLE
        mIvMain!!.setOnTouchListener(null)
        findViewById<ImageView>(R.id.iv_image_erase).visibility = View.GONE
        hideSeekbars()
        run {
            if (mFlStickers!!.childCount > 0) {
                enableStickerTouch(mImageStickerView!!.tag.toString())
            }
        }
    }

    /**
     * Moves the highlight between bottom buttons. The previous icon and label drop back to 0.8
     * scale and the defocused colour. The new ones get the focused background and colours, animate
     * to 0.9 over 250 ms, and become the previous set.
     */
    private fun changeClickedImageColor(ll: LinearLayout, iv: ImageView, tv: TextView) {
        mIvPrev?.setBackgroundResource(0)
        mIvPrev?.scaleX = 0.8f
        mIvPrev?.scaleY = 0.8f
        mTvPrev?.scaleX = 0.8f
        mTvPrev?.scaleY = 0.8f
        mIvPrev?.setColorFilter(mDeFocusedColor)
        mTvPrev?.setTextColor(mDeFocusedColor)
        iv.setBackgroundResource(R.drawable.focused_bg)
        iv.setColorFilter(mFocusedColor)
        tv.setTextColor(mTextFocusedColor)
        tv.setTextColor(mTextFocusedColor)
        iv.animate().scaleX(0.9f).scaleY(0.9f).setDuration(250).start()
        tv.animate().scaleX(0.9f).scaleY(0.9f).setDuration(250).start()
        mLlPrev = ll
        mIvPrev = iv
        mTvPrev = tv
    }

    /**
     * Animates only on a real change, so calling it on a panel that is already visible does not
     * replay the slide.
     */
    private fun openView(view: View) {
        if (view.visibility == View.GONE) {
            view.visibility = View.VISIBLE
            view.startAnimation(mBottomUp)
        }
    }

    /**
     * Mirror of openView: only a visible view is hidden and slid down.
     */
    private fun closeView(view: View) {
        if (view.visibility == View.VISIBLE) {
            view.visibility = View.GONE
            view.startAnimation(mBottomDown)
        }
    }

    /**
     * Flips only the selected sticker; with no selection nothing happens.
     */
    private fun animateStickerFlip() {
        mImageStickerView?.flipBitmap()
    }

    /**
     * Places a picked sticker. It decodes and shrinks the drawable, then by tag either reuses an
     * existing view or adds a new one. The result becomes the selection, the menu and dials are
     * shown, and all stickers are restacked.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun addStickerToLayout(drawableId: Int, type: Int, position: Int) {
        var cumulativeCount: Int
        val tag = getTag(type, position)
        // Existing stickers of the tag are highlighted first; the replace or add step below may
        // then change the selection.
        enableStickerTouch(tag)
        var bitmap: Bitmap = BitmapFactory.decodeResource(resources, drawableId)
        // Scales to two thirds with integer division: a 300 × 451 drawable becomes 200 × 300.
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 2 / 3,
                bitmap.height * 2 / 3, false)
        var isStickerEdited = false
        // Feather, Wing, EarRings and Eyes can appear as a pair. With zero or one sticker of the
        // tag, the else-path adds a new one. Once two exist, the selected one of the pair (the
        // second when the selection has another tag) gets the new bitmap instead, so there are
        // never more than two per tag.
        if (type == 1 && position == 0 || type == 1 && position == 2 || type == 4 && position == 2 || type == 4 && position == 3) {
            cumulativeCount = 0
            run {
                var i = 0
                val childcount = mFlStickers!!.childCount
                while (i < childcount) {
                    if (tag == mFlStickers!!.getChildAt(i).tag) {
                        cumulativeCount++
                        if (cumulativeCount == 2) {
                            (mFlStickers!!.getChildAt(i) as NewStickerView).setBorderVisibility(true)
                            if (mImageStickerView!!.tag != tag) mImageStickerView = mFlStickers!!.getChildAt(i) as NewStickerView
                            mImageStickerView!!.setBitmap(bitmap)
                            isStickerEdited = true
                            break
                        }
                    }
                    i++
                }
            }
        } else if (type == 4 && position == 4) {
            // Glitter stickers are always added as new ones
        } else {
            // Every other tag keeps a single view. Each existing child with the tag gets the new
            // bitmap and becomes the selection, and a view is added only if none matched.
            if (mFlStickers!!.childCount > 0) {
                var i = 0
                val childcount = mFlStickers!!.childCount
                while (i < childcount) {
                    if (tag == mFlStickers!!.getChildAt(i).tag) {
                        (mFlStickers!!.getChildAt(i) as NewStickerView).setBitmap(bitmap)
                        mImageStickerView = mFlStickers!!.getChildAt(i) as NewStickerView
                        isStickerEdited = true
                    }
                    i++
                }
            }
        }
        // The new view is added on top with its tag and border and becomes the selection; it is
        // restacked at the end of this method.
        if (!isStickerEdited) {
            val newStickerView = NewStickerView(this)
            newStickerView.setBitmap(bitmap)
            newStickerView.tag = tag
            mFlStickers!!.addView(newStickerView)
            newStickerView.setBorderVisibility(true)
            mImageStickerView = newStickerView
        }
        // The click listener is set on whichever view is now selected, so each newly added sticker
        // gets one. A tap makes that sticker the selection and highlights it.
        mImageStickerView!!.setListener(object : NewStickerView.OnClickListener {
            override fun onClick(view: NewStickerView?) {
                if (view != null) {
                    mImageStickerView = view
                    onStickerTouch(view)
                }
            }

        })
        mLlStickerMenu!!.visibility = View.VISIBLE
        // The alpha dial follows the selected sticker's alpha, while the rotation dial is reset to
        // 360 rather than read from the view.
        findViewById<CircleSeekBar>(R.id.cs_alpha).setCurProcess(mImageStickerView!!.bitmapAlpha)
        findViewById<CircleSeekBar>(R.id.cs_rotation).setCurProcess(360)
        showSeekbars()
        positionStickers()
    }

    /**
     * Maps a category type and page to the view tag that decides replacement, pairing and
     * stacking. Types 1 and 4 depend on the page, e.g. (4, 2) gives "EarRings"; other types ignore
     * the page, and an unmatched pair returns "str".
     */
    private fun getTag(type: Int, position: Int): String {
        var tag = "str"
        when (type) {
            0 -> tag = "Suit"
            1 -> when (position) {
                0 -> tag = "Feather"
                1 -> tag = "Wand"
                2 -> tag = "Wing"
            }
            2 -> tag = "Crown"
            3 -> tag = "Hair"
            4 -> when (position) {
                0 -> tag = "Sunglass"
                1 -> tag = "Chain"
                2 -> tag = "EarRings"
                3 -> tag = "Eyes"
                4 -> tag = "Glitter"
            }
        }
        return tag
    }

    /**
     * Clears every border, then highlights the stickers with the given tag. For the pair tags, all
     * matches are highlighted without changing the selection. For other tags, each match becomes
     * the selection in turn, so the last one wins. With no stickers, or none matching, nothing is
     * shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun enableStickerTouch(tag: String) {
        val tagStickers = ArrayList<NewStickerView>()
        if (mFlStickers!!.childCount > 0) {
            run {
                var i = 0
                val childcount = mFlStickers!!.childCount
                while (i < childcount) {
                    val mNewStickerView = mFlStickers!!.getChildAt(i) as NewStickerView
                    mNewStickerView.setBorderVisibility(false)
                    i++
                }
            }
            when (tag) {
                "EarRings", "Eyes", "Wing", "Feather" -> {
                    var i = 0
                    val childcount = mFlStickers!!.childCount
                    while (i < childcount) {
                        if (mFlStickers!!.getChildAt(i).tag == tag) {
                            tagStickers.add(mFlStickers!!.getChildAt(i) as NewStickerView)
                        }
                        i++
                    }
                    if (tagStickers.size > 0) {
                        var i = 0
                        while (i < tagStickers.size) {
                            onStickerTouch(tagStickers[i])
                            i++
                        }
                    }
                }
                else -> {
                    var i = 0
                    val childcount = mFlStickers!!.childCount
                    while (i < childcount) {
                        if (mFlStickers!!.getChildAt(i).tag == tag) {
                            mImageStickerView = mFlStickers!!.getChildAt(i) as NewStickerView
                            onStickerTouch(mFlStickers!!.getChildAt(i) as NewStickerView)
                        }
                        i++
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the child order of mFlStickers by tag, since later children draw over earlier ones.
     * The order runs from Suit at the bottom through Wing, Feather, Glitter, Chain, EarRings,
     * Eyes, Hair, Crown and Sunglass, with Wand on top. Stickers of the same tag keep their
     * relative order. It runs only with two or more stickers.
     */
    private fun positionStickers() {
        if (mFlStickers!!.childCount > 1) {
            val stickers = ArrayList<View>()

            var i = 0
            var childcount = mFlStickers!!.childCount
            while (i < childcount) {
                val mNewStickerView = mFlStickers!!.getChildAt(i) as NewStickerView
                if (mNewStickerView.tag == "Suit") {
                    stickers.add(mNewStickerView)
                }
                i++
            }

            var j = 0
            childcount = mFlStickers!!.childCount
            while (j < childcount) {
                val mNewStickerView = mFlStickers!!.getChildAt(j) as NewStickerView
                if (mNewStickerView.tag == "Wing") {
                    stickers.add(mNewStickerView)
                }
                j++
            }

            var k = 0
            childcount = mFlStickers!!.childCount
            while (k < childcount) {
                val mNewStickerView = mFlStickers!!.getChildAt(k) as NewStickerView
                if (mNewStickerView.tag == "Feather") {
                    stickers.add(mNewStickerView)
                }
                k++
            }

            var l = 0
            childcount = mFlStickers!!.childCount
            while (l < childcount) {
                val mNewStickerView = mFlStickers!!.getChildAt(l) as NewStickerView
                if (mNewStickerView.tag == "Glitter") {
                    stickers.add(mNewStickerView)
                }
                l++
            }

            var m = 0
            childcount = mFlStickers!!.childCount
            while (m < childcount) {
                val mNewStickerView = mFlStickers!!.getChildAt(m) as NewStickerView
                if (mNewStickerView.tag == "Chain") {
                    stickers.add(mNewStickerView)
                }
                m++
            }

            var n = 0
            childcount = mFlStickers!!.childCount
            while (n < childcount) {
                val mNewStickerView = mFlStickers!!.getChildAt(n) as NewStickerView
                if (mNewStickerView.tag == "EarRings") {
                    stickers.add(mNewStickerView)
                }
                n++
            }

            var o = 0
            childcount = mFlStickers!!.childCount
            while (o < childcount) {
                val mNewStickerView = mFlStickers!!.getChildAt(o) as NewStickerView
                if (mNewStickerView.tag == "Eyes") {
                    stickers.add(mNewStickerView)
                }
                o++
            }

            var p = 0
            childcount = mFlStickers!!.childCount
            while (p < childcount) {
                val mNewStickerView = mFlStickers!!.getChildAt(p) as NewStickerView
                if (mNewStickerView.tag == "Hair") {
                    stickers.add(mNewStickerView)
                }
                p++
            }

            var q = 0
            childcount = mFlStickers!!.childCount
            while (q < childcount) {
                val mNewStickerView = mFlStickers!!.getChildAt(q) as NewStickerView
                if (mNewStickerView.tag == "Crown") {
                    stickers.add(mNewStickerView)
                }
                q++
            }

            var r = 0
            childcount = mFlStickers!!.childCount
            while (r < childcount) {
                val mNewStickerView = mFlStickers!!.getChildAt(r) as NewStickerView
                if (mNewStickerView.tag == "Sunglass") {
                    stickers.add(mNewStickerView)
                }
                r++
            }

            var s = 0
            childcount = mFlStickers!!.childCount
            while (s < childcount) {
                val mNewStickerView = mFlStickers!!.getChildAt(s) as NewStickerView
                if (mNewStickerView.tag == "Wand") {
                    stickers.add(mNewStickerView)
                }
                s++
            }
            // All views are detached and re-added in the collected order. A child whose tag is not
            // one of the eleven listed is not re-added.
            mFlStickers!!.removeAllViews()
            var i1 = 0
            val size = stickers.size
            while (i1 < size) {
                mFlStickers!!.addView(stickers[i1])
                i1++
            }
        }
    }

    /**
     * A dialog that is already showing is dismissed first, so the new message replaces it.
     */
    override fun showProgressDialog(message: String) {
        if (mProgressDialog!!.isShowing) {
            mProgressDialog!!.dismiss()
        }
        mProgressDialog!!.setMessage(message)
        mProgressDialog!!.show()
    }

    override fun dismissProgressDialog() {
        if (mProgressDialog!!.isShowing) {
            mProgressDialog!!.dismiss()
        }
    }

    /**
     * Shows a short Snackbar on the root layout, for both presenter messages and local notices.
     */
    override fun showPopUp(message: String) {
        Snackbar.make(findViewById<RelativeLayout>(R.id.cl_root), message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * A result with RC_STICKER_PAINT_ACTIVITY replaces the selected sticker's bitmap.
     */
    override fun openPaintActivity(path: String, width: Int, height: Int) {
        startActivityForResult(Intent(this, StickerPaintActivity::class.java)
                .putExtra(getString(R.string.text_image_path), path)
                .putExtra(getString(R.string.text_paint_width), width)
                .putExtra(getString(R.string.text_paint_height), height),
                RC_STICKER_PAINT_ACTIVITY)
    }

    override fun openBeautyActivity(path: String) {
        startActivityForResult(Intent(this, BeautyActivity::class.java)
                .putExtra(getString(R.string.text_image_path), path),
                RC_BEAUTY_ACTIVITY)
    }

    /**
     * Paint and erase act on the selected sticker's bitmap and do nothing without a selection or
     * bitmap.
     */
    private fun onStickerPaintClick() {
        if (mImageStickerView != null) {
            val bitmap: Bitmap? = mImageStickerView!!.bitmap
            if (bitmap != null) {
                mEditPresenter!!.onPaintClick(bitmap, this)
            }
        }
    }

    private fun onStickerEraseClick() {
        if (mImageStickerView != null) {
            val bitmap: Bitmap? = mImageStickerView!!.bitmap
            if (bitmap != null) {
                mEditPresenter!!.onEraseClick(bitmap, this)
            }
        }
    }

    /**
     * Both erase launches open EraseCropActivity in erase mode, and only the request code differs.
     * RC_ERASE_CROP_ACTIVITY routes the result to the selected sticker, and RC_ERASE_ACTIVITY,
     * below, routes it to the photo.
     */
    override fun openEraseCropActivity(path: String) {
        startActivityForResult(Intent(this, EraseCropActivity::class.java)
                .putExtra(getString(R.string.text_image_path), path)
                .putExtra(getString(R.string.text_erase_mode), true),
                RC_ERASE_CROP_ACTIVITY)
    }

    override fun openEraseActivityforImage(path: String) {
        startActivityForResult(Intent(this, EraseCropActivity::class.java)
                .putExtra(getString(R.string.text_image_path), path)
                .putExtra(getString(R.string.text_erase_mode), true),
                RC_ERASE_ACTIVITY)
    }

    /**
     * Moving on waits for the interstitial's callback, which starts Edit2Activity with the given
     * image path and finishes this screen.
     */
    override fun openEdit2Activity(path: String) {
        showInterstitial(this, getString(R.string.admob_full_id)) {
            startActivity(Intent(this, Edit2Activity::class.java)
                    .putExtra(getString(R.string.text_image_path), path))
            finish()
        }

    }

    /**
     * Highlights the given sticker and shows the menu and dials. The alpha dial reads
     * mImageStickerView, which in the pair case of enableStickerTouch may be a different sticker.
     */
    private fun onStickerTouch(mNewStickerView: NewStickerView?) {
        mNewStickerView!!.setBorderVisibility(true)
        showSeekbars()
        mLlStickerMenu!!.visibility = View.VISIBLE
        findViewById<CircleSeekBar>(R.id.cs_alpha).setCurProcess(mImageStickerView!!.bitmapAlpha)
    }

    /**
     * Removes the selected sticker. For a pair tag the remaining partner is highlighted.
     * Afterwards the topmost remaining child becomes the selection; with none left, the selection
     * is cleared and the dials hidden. With no selection, the !! on the first line throws and the
     * catch only logs it.
     */
    private fun onStickerDeleteClick() {
        try {
            val mStickerTag = mImageStickerView!!.tag as String
            if (mImageStickerView != null) {
                mFlStickers!!.removeView(mImageStickerView)
                mImageStickerView = null
                mLlStickerMenu!!.visibility = View.GONE
            }
            when (mStickerTag) {
                "EarRings", "Eyes", "Wing", "Feather" -> {
                    val tagStickers = ArrayList<NewStickerView>()
                    var i = 0
                    val childcount = mFlStickers!!.childCount
                    while (i < childcount) {
                        if (mFlStickers!!.getChildAt(i).tag == mStickerTag) {
                            tagStickers.add(mFlStickers!!.getChildAt(i) as NewStickerView)
                        }
                        i++
                    }
                    if (tagStickers.size > 0) {
                        var i1 = 0
                        while (i1 < tagStickers.size) {
                            mImageStickerView = tagStickers[i1]
                            onStickerTouch(tagStickers[i1])
                            i1++
                        }
                    }
                }
            }
            // Selection falls to the last child, which after positionStickers is the highest in
            // the stacking order, not necessarily the partner highlighted above.
            if (mFlStickers!!.childCount > 0) {
                mImageStickerView = mFlStickers!!.getChildAt(mFlStickers!!.childCount - 1) as NewStickerView
            } else {
                mImageStickerView = null
                hideSeekbars()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Fragment callback for a picked sticker. Image edit mode is left first so the dials and touch
     * act on stickers.
     */
    override fun addSticker(drawableId: Int, type: Int, position: Int) {
        disableImageEditMode()
        addStickerToLayout(drawableId, type, position)
    }

    /**
     * Starts the princess button mirrored and transparent, then animates it back to normal scale
     * and full opacity.
     */
    private fun animateFab() {
        val fab = findViewById<ImageView>(R.id.iv_princess)
        fab.scaleX = -1f
        fab.scaleY = -1f
        fab.alpha = 0f

        fab.animate().scaleX(1f).scaleY(1f).alpha(1f).start()
    }

    /**
     * Resets the lower area by hiding every pager container, both dials, the background panel and
     * the sticker menu.
     */
    private fun hideAll() {
        mLlVpSuits!!.visibility = View.GONE
        mLlVpAngel!!.visibility = View.GONE
        mLlVpCrowns!!.visibility = View.GONE
        mLlVpHairs!!.visibility = View.GONE
        mLlVpStyles!!.visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_alpha).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_rotation).visibility = View.GONE
        closeView(findViewById(R.id.ll_server_background))
        mLlStickerMenu!!.visibility = View.GONE
        hideSeekbars()
    }

    private fun showSeekbars() {
        mFlAlpha!!.visibility = View.VISIBLE
        mFLRotation!!.visibility = View.VISIBLE
    }

    private fun hideSeekbars() {
        mFlAlpha!!.visibility = View.GONE
        mFLRotation!!.visibility = View.GONE
    }

    /**
     * Asks before leaving: Exit finishes the activity and Cancel closes the dialog.
     * setCancelable(false) stops the dialog from closing on back or outside taps.
     */
    override fun onBackPressed() {
        val builder = AlertDialog
                .Builder(this)
                .setTitle("Are you sure want to exit?")
                .setMessage("All of the changes will lost..!")
                .setCancelable(false)
                .setPositiveButton("Exit", DialogInterface.OnClickListener { dialog, which -> finish() })
                .setNegativeButton("Cancel", { dialog, which -> dialog.cancel() })
        val alert = builder.create()
        alert.show()
    }

    /**
     * Renders the mFlSave view into a bitmap through MyUtils.
     */
    private fun getBitmap(): Bitmap {
        return MyUtils(this).loadBitmapFromView(mFlSave!!)
    }

    /**
     * Gives each EditFragment this activity as its callback as it attaches, including fragments
     * the pager adapters create later.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is EditFragment) {
            fragment.setCallback(this)
        }
    }

    //get result from activity
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Beauty result: the returned file becomes the new main photo. A missing data intent
        // leaves everything unchanged.
        if (requestCode == RC_BEAUTY_ACTIVITY && resultCode == Activity.RESULT_OK) {
            data?.let { intent ->
                mMainBitmap = BitmapFactory.decodeFile(
                        intent.getStringExtra(getString(R.string.text_image_path)))
                mIvMain!!.setImageBitmap(mMainBitmap)
            }
        }
        // Paint and erase-crop results replace only the selected sticker's bitmap; with no
        // selection they are ignored.
        if (requestCode == RC_STICKER_PAINT_ACTIVITY && resultCode == Activity.RESULT_OK) {
            data?.let { intent ->
                mImageStickerView?.setBitmap(BitmapFactory.decodeFile(
                        intent.getStringExtra(getString(R.string.text_image_path))))
            }
        }
        if (requestCode == RC_ERASE_CROP_ACTIVITY && resultCode == Activity.RESULT_OK) {
            data?.let { intent ->
                mImageStickerView?.setBitmap(BitmapFactory.decodeFile(
                        intent.getStringExtra(getString(R.string.text_image_path))))
            }
        }
        // Image-erase result replaces the main photo; the view is cleared before the new bitmap is
        // set.
        if (requestCode == RC_ERASE_ACTIVITY && resultCode == Activity.RESULT_OK) {
            data?.let { intent ->
                Log.i("erased", "onactivityresult")
                mMainBitmap = BitmapFactory.decodeFile(
                        intent.getStringExtra(getString(R.string.text_image_path)))
                mIvMain!!.setImageBitmap(null)
                mIvMain!!.setImageBitmap(mMainBitmap)
            }
        }
    }

    /**
     * Request codes for startActivityForResult. Each must stay distinct, because onActivityResult
     * chooses the target from this value and the result code.
     */
    companion object {
        private const val RC_BEAUTY_ACTIVITY = 1
        private const val RC_STICKER_PAINT_ACTIVITY = 2
        private const val RC_ERASE_CROP_ACTIVITY = 3
        private const val RC_ERASE_ACTIVITY = 4
    }
}
