/*
 * Runs an image-editing screen. It loads the image whose path arrives in the launching intent into
 * a BeautyView, shows a row of tool buttons, and passes the heavier edits to a BeautyPresenter.
 * Every tool tap first goes through changeClickedImageColor, which hides all tool controls and
 * removes any touch listener from the BeautyView; the tool's own handler then shows only its
 * controls. The colour tools install a new RvBeautyAdapter whose clicks go straight to the
 * BeautyView. The seek bars send the view's bitmap to the presenter when released, and the
 * presenter answers through the View interface methods below, ending with finishActivity returning
 * a path as RESULT_OK.
 */
package com.telrania.princessy.view

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrania.princessy.R
import com.telrania.princessy.adapters.RvBeautyAdapter
import com.telrania.princessy.customViews.BeautyView
import com.telrania.princessy.presenters.BeautyPresenter
import com.telrania.princessy.utils.HideStatusBar
import com.telrania.princessy.utils.MultiTouchListener
import com.telrania.princessy.utils.ProgressDialog
import com.google.android.material.snackbar.Snackbar

/**
 * Implements BeautyPresenter.View so the presenter built in onCreate can show dialogs and pop-ups,
 * replace the displayed bitmap and close the screen.
 */
class BeautyActivity : AppCompatActivity(),
    BeautyPresenter.View {

    /**
     * Assigned near the end of onCreate; the seek bar, done and onDestroy paths all call into it.
     */
    private lateinit var mBeautyPresenter: BeautyPresenter
    private lateinit var mBeautyView: BeautyView
    private lateinit var mIvFoundation: ImageView
    private lateinit var mIvHairColor: ImageView
    private lateinit var mIvRemove: ImageView
    private lateinit var mIvZoom: ImageView
    private lateinit var mIvBlemish: ImageView
    private lateinit var mIvWhitening: ImageView
    private lateinit var mIvReset: ImageView

    private lateinit var mTvFoundation: TextView
    private lateinit var mTvHairColor: TextView
    private lateinit var mTvRemove: TextView
    private lateinit var mTvZoom: TextView
    private lateinit var mTvBlemish: TextView
    private lateinit var mTvWhitening: TextView

    /**
     * The currently highlighted tool button, stored by changeClickedImageColor. All three are null
     * until its first call, so the ?. calls there skip the un-highlight step that first time.
     */
    private var mLlPrev: LinearLayout? = null
    private var mIvPrev: ImageView? = null
    private var mTvPrev: TextView? = null
    /**
     * Colour ints stay 0 until onCreate resolves them, which it does before the first
     * changeClickedImageColor call that applies them.
     */
    private var mFocusedColor = 0
    private var mTextFocusedColor = 0
    private var mDeFocusedColor = 0

    private lateinit var mProgressDialog: ProgressDialog

    private lateinit var mRvBeauty: RecyclerView

    /**
     * Kept so the reset button can reload the image that was opened, discarding edits shown in the
     * BeautyView.
     */
    private var mBitmapPath: String = ""

    /**
     * Row 0 is the foundation palette and row 1 the hair palette. Each row starts with the
     * btn_none drawable id, followed by 25 colour resource ids, so position 0 holds a different
     * kind of resource than the rest.
     */
    private val mArrBeauty = arrayOf(
        intArrayOf(
            R.drawable.btn_none,
            R.color.colorFoundation01,
            R.color.colorFoundation02,
            R.color.colorFoundation03,
            R.color.colorFoundation04,
            R.color.colorFoundation05,
            R.color.colorFoundation06,
            R.color.colorFoundation07,
            R.color.colorFoundation08,
            R.color.colorFoundation09,
            R.color.colorFoundation010,
            R.color.colorFoundation011,
            R.color.colorFoundation012,
            R.color.colorFoundation013,
            R.color.colorFoundation014,
            R.color.colorFoundation015,
            R.color.colorFoundation016,
            R.color.colorFoundation017,
            R.color.colorFoundation018,
            R.color.colorFoundation019,
            R.color.colorFoundation020,
            R.color.colorFoundation021,
            R.color.colorFoundation022,
            R.color.colorFoundation023,
            R.color.colorFoundation024,
            R.color.colorFoundation025
        ), intArrayOf(
            R.drawable.btn_none, R.color.colorHair01,
            R.color.colorHair02,
            R.color.colorHair03,
            R.color.colorHair04,
            R.color.colorHair05,
            R.color.colorHair06,
            R.color.colorHair07,
            R.color.colorHair08,
            R.color.colorHair09,
            R.color.colorHair010,
            R.color.colorHair011,
            R.color.colorHair012,
            R.color.colorHair013,
            R.color.colorHair014,
            R.color.colorHair015,
            R.color.colorHair016,
            R.color.colorHair017,
            R.color.colorHair018,
            R.color.colorHair019,
            R.color.colorHair020,
            R.color.colorHair021,
            R.color.colorHair022,
            R.color.colorHair023,
            R.color.colorHair024,
            R.color.colorHair025
        )
    )

    /**
     * Highlights the tapped button and un-highlights the previous one.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun changeClickedImageColor(
        ll: LinearLayout,
        iv: ImageView,
        tv: TextView
    ) {
        // hideall and the listener removal make each tool start from a blank state. For example,
        // leaving zoom for blemish drops the multi-touch listener, so pan and zoom work only while
        // zoom is selected.
        hideall()
        mBeautyView.setOnTouchListener(null)
        // Returns the previous button to its resting look at scale 0.8, against 0.9 for the
        // focused one.
        this.mIvPrev?.setBackgroundResource(0)
        this.mIvPrev?.scaleX = 0.8f
        this.mIvPrev?.scaleY = 0.8f
        this.mTvPrev?.scaleX = 0.8f
        this.mTvPrev?.scaleY = 0.8f
        this.mIvPrev?.setColorFilter(mDeFocusedColor)
        this.mTvPrev?.setTextColor(mDeFocusedColor)
        iv.setBackgroundResource(R.drawable.focused_bg)

        iv.setColorFilter(mFocusedColor)
        tv.setTextColor(mTextFocusedColor)

        iv.animate()
            .scaleX(0.9f)
            .scaleY(0.9f)
            .setDuration(250).start()

        tv.animate()
            .scaleX(0.9f)
            .scaleY(0.9f)
            .setDuration(250).start()

        // Remembered so the next tap can undo this highlight.
        this.mLlPrev = ll
        this.mIvPrev = iv
        this.mTvPrev = tv
    }

    /**
     * Hides only controls. BeautyView content is left as it is, and the foundation and hair
     * handlers must set mRvBeauty visible again after this call.
     */
    private fun hideall() {
        findViewById<SeekBar>(R.id.sb_whitener).visibility = View.GONE
        findViewById<SeekBar>(R.id.sb_blemish).visibility = View.GONE
        mIvReset.visibility = View.GONE
        mRvBeauty.visibility = View.GONE
    }

    /**
     * Builds a fresh adapter on every call, so switching between foundation and hair swaps the
     * whole palette. A null colour from the adapter selects the none shader; any other value is
     * passed to setColor.
     */
    private fun setBeautyAdapter(
        isFoundation: Boolean,
        ids: IntArray
    ) {
        mRvBeauty.adapter = RvBeautyAdapter(this, ids, isFoundation,
            object : RvBeautyAdapter.OnClickListener {
                override fun onClick(colour: Int?) {

                    if (colour == null) {
                        mBeautyView.setNoneShader()
                        return
                    }
                    mBeautyView.setColor(colour)
                }
            })

    }

    /**
     * The title comes from the companion constant, and the up arrow is handled by
     * onSupportNavigateUp.
     */
    private fun setUpActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_beauty))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ACTION_BAR_TITLE
    }

    override fun changeBeautyViewBitmap(bitmap: Bitmap) {
        mBeautyView.changeBitmap(bitmap)
    }

    /**
     * The isShowing guard lets the presenter call this even when no dialog is open.
     */
    override fun dismissProgressDialog() {
        if(mProgressDialog.isShowing){
            mProgressDialog.dismiss()
        }
    }

    /**
     * Uses the same string-resource key as the incoming extra read in onCreate, so the caller
     * reads the result path with the key it used to send the input.
     */
    override fun finishActivity(path: String) {
        val intent = Intent()
        intent.putExtra(getString(R.string.text_image_path),path)
        setResult(RESULT_OK,intent)
        finish()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView, as the first step after super.onCreate.
        HideStatusBar.hideStatusBar(this)
        setContentView(R.layout.activity_beauty)

        mFocusedColor = ContextCompat.getColor(this, R.color.colorFocused)
        mTextFocusedColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        mDeFocusedColor = ContextCompat.getColor(this, R.color.colorDeFocused)

        mIvFoundation = findViewById(R.id.iv_foundation)
        mIvHairColor = findViewById(R.id.iv_hair_color)
        mIvRemove = findViewById(R.id.iv_remove)
        mIvZoom = findViewById(R.id.iv_zoom)
        mIvBlemish = findViewById(R.id.iv_blemish)
        mIvWhitening = findViewById(R.id.iv_whitening)

        mTvFoundation = findViewById(R.id.tv_foundation)
        mTvHairColor = findViewById(R.id.tv_hair_color)
        mTvRemove = findViewById(R.id.tv_remove)
        mTvZoom = findViewById(R.id.tv_zoom)
        mTvBlemish = findViewById(R.id.tv_blemish)
        mTvWhitening = findViewById(R.id.tv_whitening)

        // mBeautyView, mIvReset and mRvBeauty must all be bound before the changeClickedImageColor
        // call below, because it and hideall touch these lateinit fields.
        mBeautyView = findViewById(R.id.beauty_view)
        setUpActionBar()

        mIvReset = findViewById(R.id.iv_reset)

        // A missing extra becomes "" instead of null, and that value is still passed to setBitmap.
        mBitmapPath = intent.getStringExtra(getString(R.string.text_image_path)) ?: ""
        mBeautyView.setBitmap(mBitmapPath)

        mRvBeauty = findViewById(R.id.rv_beauty)
        mRvBeauty.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // Starts with foundation selected and its palette loaded. Because hideall in this call
        // sets mRvBeauty to GONE and nothing here shows it again, the palette stays hidden until
        // the user taps foundation.
        changeClickedImageColor(
            findViewById<LinearLayout>(R.id.ll_foundation),
            mIvFoundation, mTvFoundation
        )
        setBeautyAdapter(true, mArrBeauty[0])

        // Made non-cancelable; only showProgressDialog and dismissProgressDialog change its state.
        mProgressDialog = ProgressDialog(this)
        mProgressDialog.setCancelable(false)

        mBeautyPresenter = BeautyPresenter(this)
        mIvReset.visibility = View.GONE


        // Scrolls the tool row to its right end after 1500 ms, then back to the left at 3000 ms,
        // so the row slides once to its end and back after the screen opens.
        findViewById<HorizontalScrollView>(R.id.hsv_buttons).postDelayed({
            findViewById<HorizontalScrollView>(R.id.hsv_buttons).fullScroll(View.FOCUS_RIGHT)
        }, 1500)

        findViewById<HorizontalScrollView>(R.id.hsv_buttons).postDelayed({
            findViewById<HorizontalScrollView>(R.id.hsv_buttons).fullScroll(View.FOCUS_LEFT)
        }, 3000)


        // Unlike the startup call, this handler also makes the palette visible.
        findViewById<LinearLayout>(R.id.ll_foundation).setOnClickListener {

            changeClickedImageColor(
                findViewById<LinearLayout>(R.id.ll_foundation),
                mIvFoundation, mTvFoundation
            )
            mRvBeauty.visibility = View.VISIBLE
            setBeautyAdapter(true, mArrBeauty[0])
        }

        findViewById<LinearLayout>(R.id.ll_hair_color).setOnClickListener {

            changeClickedImageColor(
                findViewById<LinearLayout>(R.id.ll_hair_color),
                mIvHairColor, mTvHairColor
            )
            mRvBeauty.visibility = View.VISIBLE
            setBeautyAdapter(false, mArrBeauty[1])
        }

        findViewById<LinearLayout>(R.id.ll_remove).setOnClickListener {
            changeClickedImageColor(
                findViewById<LinearLayout>(R.id.ll_remove),
                mIvRemove, mTvRemove
            )
            // Only changes the BeautyView; no palette or seek bar is shown for this tool.
            mBeautyView.eraseShader()
        }

        // The MultiTouchListener stays attached to the BeautyView until another tool tap clears it
        // in changeClickedImageColor.
        findViewById<LinearLayout>(R.id.ll_zoom).setOnClickListener {
            changeClickedImageColor(
                findViewById<LinearLayout>(R.id.ll_zoom),
                mIvZoom, mTvZoom
            )

            mBeautyView.setOnTouchListener(MultiTouchListener {

            })

            findViewById<SeekBar>(R.id.sb_whitener).visibility = View.GONE
        }

        // Blemish and whitening each show the reset button along with their own seek bar.
        findViewById<LinearLayout>(R.id.ll_blemish).setOnClickListener {
            changeClickedImageColor(
                findViewById<LinearLayout>(R.id.ll_blemish),
                mIvBlemish, mTvBlemish
            )
            mIvReset.visibility = View.VISIBLE
            findViewById<SeekBar>(R.id.sb_blemish).visibility = View.VISIBLE
        }

        findViewById<LinearLayout>(R.id.ll_whitening).setOnClickListener {
            changeClickedImageColor(
                findViewById<LinearLayout>(R.id.ll_whitening),
                mIvWhitening, mTvWhitening
            )
            mIvReset.visibility = View.VISIBLE
            findViewById<SeekBar>(R.id.sb_whitener).visibility = View.VISIBLE
        }

        findViewById<SeekBar>(R.id.sb_whitener).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Runs once per drag, when the thumb is released, not on each progress step. Progress
            // 0 does nothing, while progress 40 sends 40f with the view's current bitmap.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar?.progress!! > 0) {
                    mBeautyPresenter.processWhiteningBitmap(
                        seekBar.progress.toFloat(), mBeautyView.getBitmap()
                    )
                }
            }

        })

        findViewById<SeekBar>(R.id.sb_blemish).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Same release-only rule as the whitening bar, but routed to processBlemishBitmap.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar?.progress!! > 0) {
                    mBeautyPresenter.processBlemishBitmap(
                        seekBar.progress.toFloat(), mBeautyView.getBitmap()
                    )
                }
            }

        })

        // Spins the icon one more full turn from its current rotation (0 to 360, then 360 to 720),
        // hides both seek bars and reloads the original image from mBitmapPath. The seek bar
        // positions themselves are not changed.
        mIvReset.setOnClickListener {
            findViewById<ImageView>(R.id.iv_reset).animate()
                .rotation(findViewById<ImageView>(R.id.iv_reset).rotation + 360)
                .setDuration(500)
                .start()
            findViewById<SeekBar>(R.id.sb_blemish).visibility = View.GONE
            findViewById<SeekBar>(R.id.sb_whitener).visibility = View.GONE
            mBeautyView.setBitmap(mBitmapPath)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.action_beauty, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Done hands the view's finalBitmap and this activity to the presenter. Every item,
        // including done, then falls through to the superclass result.
        if (item.itemId == R.id.action_done) mBeautyPresenter.onDoneClick(mBeautyView.finalBitmap, this)
        return super.onOptionsItemSelected(item)
    }

    /**
     * Clears the adapter before tearing down the presenter and calling super.
     */
    override fun onDestroy() {
        mRvBeauty.adapter = null
        mBeautyPresenter.onDestroy()
        super.onDestroy()
    }
    /**
     * Makes the toolbar's up arrow behave like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    override fun showPopUp(message: String) {
        Snackbar.make(findViewById<FrameLayout>(R.id.fl_root), message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Dismisses any dialog already showing, so a new message replaces the old one instead of
     * stacking.
     */
    override fun showProgressDialog(message: String) {
        if (mProgressDialog.isShowing) mProgressDialog.dismiss()
        mProgressDialog.setMessage(message)
        mProgressDialog.show()
    }

    companion object {
        private const val ACTION_BAR_TITLE = "Beautify Image"
    }
}
