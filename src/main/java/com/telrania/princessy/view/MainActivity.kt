/*
 * Runs the app's start screen. On creation it requests storage or media-image permission, sets up
 * ads and a presenter, and asks the presenter for three app lists; the results arrive through the
 * View callbacks. Network state and whether the main list is empty decide between an online panel
 * with a grid of promoted apps and an offline slideshow of six splash images, each driven by a
 * Handler loop. A second Handler loop rotates the promo button icon over the ad app list. Back
 * shows either a plain confirm dialog or an exit dialog with its own app grid, and onDestroy
 * cancels both loops.
 */
package com.telrania.princessy.view

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrania.princessy.R
import com.telrania.princessy.adapters.RvMoreAppsAdapter
import com.telrania.princessy.admobAds.loadInterstitial
import com.telrania.princessy.admobAds.showInterstitial
import com.telrania.princessy.network.model.MoreAppsModel
import com.telrania.princessy.presenters.MainPresenter
import com.telrania.princessy.utils.CheckNetworkStatus
import com.telrania.princessy.utils.HideStatusBar
import com.telrania.princessy.utils.MoreAPP
import com.telrania.princessy.utils.MyUtils
import com.google.android.gms.ads.MobileAds
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), MainPresenter.View {

    private lateinit var mRvMoreApps: RecyclerView
    // Set only by onAdAppsLoaded; while it is null the promo loop has not started, and the promo
    // button shows the no-connection message.
    private var mAdAppsModel: MoreAppsModel? = null
    // Set only by onMoreAppsForExitLoaded; while it is null, back always falls through to the
    // plain confirm dialog.
    private var mMoreAppsExitModel: MoreAppsModel? = null
    private var mRvMoreAppsExit: RecyclerView? = null
    private lateinit var mExitDialog: Dialog
    private var splashHandler: Handler? = null
    private lateinit var myUtils: MyUtils

    private var storage_permissions: Array<String> = arrayOf(
        READ_EXTERNAL_STORAGE,
        WRITE_EXTERNAL_STORAGE
    )

    // Used only through permissions(), which reads it only when SDK_INT is at least 33, matching
    // the annotation's requirement.
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    var storage_permissions_33 = arrayOf(
        android.Manifest.permission.READ_MEDIA_IMAGES
    )

    private lateinit var mScale: Animation
    private lateinit var mMainPresenter: MainPresenter
    // Filled from the display metrics in onCreate and stays 0 before that; every item and splash
    // size below is derived from these two values.
    private var mScreenHeight: Int = 0
    private var mScreenWidth: Int = 0
    private lateinit var mCheckNetworkStatus: CheckNetworkStatus
    private var mPromoHandler: Handler? = null
    // Index of the icon currently shown on the promo button; the click handler opens this entry,
    // so it must trail mPromoCount by one step.
    private var mPromoPos = 0
    private var mPromoCount = 0
    private var mSplashCount = 0
    private val mSplashArray = intArrayOf(
        R.drawable.image_splash_01,
        R.drawable.image_splash_02,
        R.drawable.image_splash_03,
        R.drawable.image_splash_04,
        R.drawable.image_splash_05,
        R.drawable.image_splash_06
    )

    private fun enableOnlineMode(enable: Boolean) {
        // The online branch also stops the slideshow, so switching from offline to online leaves
        // no slide loop running in the background.
        if (enable) {
            iv_splash.visibility = View.GONE
            ll_moreapps_main.visibility = View.VISIBLE
            splashHandler?.removeCallbacks(splashRunnable)
        } else {
            ll_moreapps_main.visibility = View.GONE
            iv_splash.visibility = View.VISIBLE
            showSlides()
        }
    }

    // Returns true when every permission is granted. A null context skips the loop and also
    // returns true, and so does an empty permission list.
    private fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        if (context != null) {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(
                        context,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }

    private fun openPlayStore(appid: String) {
        // Assigned on both branches so the popup at the end always has a message; a successful
        // launch returns before reaching it.
        val error: String
        if (mCheckNetworkStatus.isNetworkAvailable(this)) {
            error = "Unable to find play store app"
            try {
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://play.google.com/store/apps/details?id=$appid")
                    // Pinning the package means a device without the store app throws
                    // ActivityNotFoundException, which falls through to the "Unable to find play
                    // store app" popup.
                    setPackage("com.android.vending")
                })
                return

            } catch (e: ActivityNotFoundException) {
            }
        } else {
            error = getString(R.string.text_enable_internet)
        }
        showPopUp(error)
    }

    private fun permissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) storage_permissions_33 else storage_permissions
    }

    private fun showPopUp(msg: String) {
        Snackbar.make(nsv_root_main, msg, BaseTransientBottomBar.LENGTH_SHORT).show()
    }

    private fun showSlides() {
        // Cancelling on the old handler before replacing it keeps a second call from starting a
        // parallel loop that would advance the slides twice as fast.
        splashHandler?.removeCallbacks(splashRunnable)
        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // here, so the runnable may touch views.
        splashHandler = Handler()
        splashHandler?.postDelayed(splashRunnable, 1000)
    }

    // Cycles the promo button icon through the ad apps every 3 seconds
    private val mPromoRunnable = object : Runnable {
        override fun run() {
            try {
                // If the model or its list is null, the non-null assertion throws, the catch
                // prints the trace, and the loop ends without rescheduling; an empty list also
                // ends it.
                if (mAdAppsModel?.list!!.isNotEmpty()) {
                    // The position is captured before the increment. With three apps the icons go
                    // 0, 1, 2, 0, and mPromoPos always names the icon on screen.
                    mPromoPos = mPromoCount
                    Picasso.get().load(mAdAppsModel!!.iconUrl + mAdAppsModel!!.list[mPromoPos].icon)
                        .into(btn_promo)
                    mPromoCount++
                    if (mPromoCount == mAdAppsModel!!.list.size)
                        mPromoCount = 0
                    mPromoHandler!!.postDelayed(this, 3000)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Offline slideshow of the splash images
    private val splashRunnable = object : Runnable {

        override fun run() {
            // mSplashCount indexes the six splash drawables and wraps to 0 after the last one.
            iv_splash.setImageResource(mSplashArray[mSplashCount])
            mSplashCount++
            if (mSplashCount == mSplashArray.size) {
                mSplashCount = 0
            }
            // Reposting itself every second keeps the slideshow running until a handler's
            // removeCallbacks is called on it.
            splashHandler!!.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HideStatusBar.hideStatusBar(this)
        // Must come before any synthetic view reference such as iv_splash or btn_start, which
        // resolve against this layout.
        setContentView(R.layout.activity_main)
        MobileAds.initialize(this)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        mScreenHeight = metrics.heightPixels
        mScreenWidth = metrics.widthPixels
        // permissions() is called twice, once for the check and once for the request; request code
        // 1 is passed to ActivityCompat.requestPermissions.
        if (!hasPermissions(this, *permissions())) {
            ActivityCompat.requestPermissions(this, permissions(), 1)
        }

        // The interstitial is preloaded here so that the start button's showInterstitial has an ad
        // ready, and on dismissal it runs openPreviewActivity.
        loadInterstitial(this, getString(R.string.admob_full_id)) {}

        myUtils = MyUtils(this)
        mMainPresenter = MainPresenter(this)
        mCheckNetworkStatus = CheckNetworkStatus()
        mRvMoreApps = rv_moreapps_main
        mRvMoreApps.layoutManager = GridLayoutManager(this, 4)
        mScale = AnimationUtils.loadAnimation(this, R.anim.scale)
        mExitDialog = Dialog(this)
        // These three loads report back through setMoreAppsAdapter, onMoreAppsForExitLoaded and
        // onAdAppsLoaded, which can arrive after the initial mode choice at the end of onCreate.
        mMainPresenter.loadMoreApps()
        mMainPresenter.loadMoreAppsExit()
        mMainPresenter.loadAdApps()
        btn_start.animation = mScale
        btn_promo.animation = mScale
        btn_share.animation = mScale
        // Square splash image sized by screen width, e.g. 1080 by 1080 on a 1080-pixel-wide
        // screen.
        iv_splash.layoutParams = LinearLayout.LayoutParams(mScreenWidth, mScreenWidth)
        btn_start.setOnClickListener {
            showInterstitial(
                this, getString(R.string.admob_full_id)
            ) { openPreviewActivity() }
        }
        btn_promo.setOnClickListener {
            if (mCheckNetworkStatus.isNetworkAvailable(this) && mAdAppsModel != null) {
                // getOrNull guards against a position beyond the list, in which case the click
                // does nothing.
                mAdAppsModel!!.list.getOrNull(mPromoPos)?.let { openPlayStore(it.appId) }
            } else {
                showPopUp("No Internet connection")
            }
        }
        btn_share.setOnClickListener {
            if (mCheckNetworkStatus.isNetworkAvailable(this)) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                val url =
                    "https://play.google.com/store/apps/details?id=com.telrania.princessy&hl=en"
                intent.putExtra(Intent.EXTRA_SUBJECT, "Princessy")
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "\nPrincessy\n\n$url \n\n"
                )
                startActivity(Intent.createChooser(intent, "choose one"))

            } else {
                showPopUp("Please enable Internet")
            }
        }
        // The first choice between the online panel and the slideshow; setMoreAppsAdapter can
        // switch the mode again once the main list arrives.
        if (mCheckNetworkStatus.isNetworkAvailable(this)) {
            enableOnlineMode(true)
        } else {
            enableOnlineMode(false)
        }
    }

    override fun onBackPressed() {

        // The plain dialog is used offline or before the exit list has loaded, so the exit grid is
        // only built when it has data.
        if (!mCheckNetworkStatus.isNetworkAvailable(this) || mMoreAppsExitModel == null) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Are you sure want to exit?")
                .setTitle("All of the changes will lost..!")
                .setCancelable(false)
                .setPositiveButton("Exit") { _, _ -> finish() }
                .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            val alertDialog = builder.create()
            alertDialog.show()
        } else {
            // The content view and listeners are set again on every back press, which replaces the
            // views, so rv_exit is looked up anew each time.
            mExitDialog.setContentView(R.layout.layout_exit)
            mExitDialog.setCancelable(false)
            mRvMoreAppsExit = mExitDialog.findViewById(R.id.rv_exit)
            mRvMoreAppsExit?.layoutManager = GridLayoutManager(this, 3)
            mExitDialog.findViewById<Button>(R.id.bt_ok).setOnClickListener {
                mExitDialog.dismiss()
                finish()
            }
            mExitDialog.findViewById<Button>(R.id.bt_cancel).setOnClickListener {
                mExitDialog.dismiss()
            }
            mRvMoreAppsExit?.let {
                // On a 1080 by 1920 screen each exit item is 1080/4 = 270 wide and 1920/4.5 =
                // 426.67, truncated to 426 high, in a three-column grid.
                RvMoreAppsAdapter(
                    this, mMoreAppsExitModel!!,
                    mScreenWidth / 4,
                    (mScreenHeight / 4.5).toInt(),
                    10,
                    object : RvMoreAppsAdapter.OnClickListener {
                        override fun onAppClicked(appId: String) {
                            openPlayStore(appId)
                        }
                    },
                    MoreAPP.removeMoreApp(
                        mMoreAppsExitModel,
                        this
                    )
                ).apply {
                    it.adapter = this
                }
            }
            mExitDialog.show()
        }
    }

    override fun onAdAppsLoaded(moreAppsModel: MoreAppsModel) {
        mAdAppsModel = moreAppsModel
        Log.i("moreappssize", " + " + moreAppsModel.list.size)
        // Each call makes a new Handler and schedules the first icon change three seconds later;
        // earlier posts on an older handler are not removed here.
        mPromoHandler = Handler()
        mPromoHandler?.postDelayed(mPromoRunnable, 3000)
    }

    override fun onMoreAppsForExitLoaded(moreAppsModel: MoreAppsModel) {
        mMoreAppsExitModel = moreAppsModel
    }

    override fun onResume() {
        // Runs before super.onResume, each time the activity returns to the foreground.
        btn_start.parent.requestChildFocus(btn_start, btn_start)
        super.onResume()
    }

    fun openPreviewActivity() {
        val intent = Intent(this, PreviewActivity::class.java)
        startActivity(intent)
    }

    override fun onDestroy() {
        // The presenter is told first; then the adapters are detached and both Handler loops
        // cancelled, so no runnable touches views after destruction.
        mMainPresenter.onDestroy()
        mRvMoreApps.adapter = null
        mRvMoreAppsExit?.adapter = null
        mPromoHandler?.removeCallbacks(mPromoRunnable)
        splashHandler?.removeCallbacks(splashRunnable)
        super.onDestroy()
    }

    override fun setMoreAppsAdapter(moreAppsModel: MoreAppsModel) {
        // Items are 1080/3.8 = 284.2, truncated to 284 wide, on a 1080-pixel screen, in the
        // four-column grid set up in onCreate.
        RvMoreAppsAdapter(
            this, moreAppsModel,
            (mScreenWidth / 3.8).toInt(),
            (mScreenHeight / 4.5).toInt(),
            10,
            object : RvMoreAppsAdapter.OnClickListener {
                override fun onAppClicked(appId: String) {
                    openPlayStore(appId)
                }
            },
            MoreAPP.removeMoreApp(moreAppsModel, this)
        ).apply {
            mRvMoreApps.adapter = this
        }
        // An empty list forces the offline slideshow even with a network, while a non-empty one
        // forces the online panel.
        if (moreAppsModel.list.isEmpty()) {
            enableOnlineMode(false)
        } else {
            enableOnlineMode(true)
        }
    }
}
