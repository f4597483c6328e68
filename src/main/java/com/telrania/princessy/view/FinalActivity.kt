/*
 * Shows a finished image, saves a watermarked PNG copy to the shared Pictures collection on
 * Android Q and later, and offers sharing, a "more apps" grid and a one-time rating prompt.
 * onCreate takes the bitmap from the companion's sharebitmap, stamps it with addWatermark and
 * stores it through saveImageToStorage, which keeps the new content URI in myFinaluri. The share
 * button later sends myFinaluri on Q+, or a URI built from shareFile on older versions.
 * loadMoreApps asks the presenter for the list, and setMoreAppsAdapter, the FinalPresenter.View
 * callback, turns a MoreAppsModel into the grid. A "count" preference, set to 1 by either rating
 * button, keeps the rating dialog from showing again.
 */
package com.telrania.princessy.view

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrania.princessy.R
import com.telrania.princessy.adapters.RvMoreAppsAdapter
import com.telrania.princessy.network.model.MoreAppsModel
import com.telrania.princessy.presenters.FinalPresenter
import com.telrania.princessy.utils.CheckNetworkStatus
import com.telrania.princessy.utils.HideStatusBar
import com.telrania.princessy.utils.MoreAPP
import com.facebook.share.ShareApi
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class FinalActivity : AppCompatActivity(), FinalPresenter.View {

    private lateinit var mFinalPresenter: FinalPresenter
    private lateinit var mCheckNetworkStatus: CheckNetworkStatus
    private lateinit var mShake: Animation
    private lateinit var mRvMoreApps: RecyclerView
    /**
     * Path read from the intent extra keyed by the text_image_path string; it stays null when the
     * extra is absent, and the Facebook and Instagram helpers then only show their snackbar.
     */
    private var mPath: String? = null
    /**
     * Screen size in pixels, filled in onCreate and used only to size the more-apps grid items.
     */
    private var mScreenHeight: Int = 0
    private var mScreenWidth: Int = 0
    /**
     * Held so onDestroy can dismiss a dialog that is still showing.
     */
    private var ratingDialog: Dialog? = null
    /**
     * Set by saveImageToStorage on Q+, restored from saved state, or built by the share click
     * below Q; reading it before any of these throws, and onSaveInstanceState checks isInitialized
     * for that reason.
     */
    lateinit var myFinaluri: Uri
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Companion fields are shared by every instance. onCreate on Q+ replaces sharebitmap with its
     * watermarked copy, and the share click below Q reads shareFile.
     */
    companion object {
        private const val KEY_FINAL_URI = "final_uri"

        var shareFile: File? = null
        var sharebitmap: Bitmap? = null
    }

    /**
     * Records that the rating prompt was answered, so onCreate's count == 0 check skips it next
     * time; this does nothing while sharedPreferences is still null.
     */
    private fun editSharedPreferences() {
        val editor = sharedPreferences?.edit()
        editor?.putInt("count", 1)
        editor?.apply()
    }

    /**
     * Compares package names case-sensitively against every installed application and returns true
     * only if the match is also enabled; a disabled match gives false.
     */
    private fun isApplicationInstalledAndEnabled(appPackageName: String): Boolean {
        val pm = packageManager
        val applications = pm.getInstalledApplications(0)
        for (applicationInfo in applications) {
            if (applicationInfo.packageName.equals(appPackageName, false)) {
                if (applicationInfo.enabled) return true
            }
        }
        return false
    }

    /**
     * Returns right after launching the store app; when that app is missing,
     * ActivityNotFoundException falls through to the "Unable to find play store app" snackbar, and
     * when offline the text_enable_internet string is shown instead.
     */
    private fun openPlayStore(appId: String) {
        val message: String
        if (mCheckNetworkStatus.isNetworkAvailable(this)) {
            message = "Unable to find play store app"
            try {
                val uri = "https://play.google.com/store/apps/details?id=$appId"
                val storeIntent = Intent(Intent.ACTION_VIEW)
                storeIntent.data = Uri.parse(uri)
                storeIntent.setPackage("com.android.vending")
                startActivity(storeIntent)
                return
            } catch (e: ActivityNotFoundException) { }
        } else {
            message = getString(R.string.text_enable_internet)
        }
        showPopUp(message)
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect on the output.
     */
    private fun saveImageToStorage(
        bitmap: Bitmap, displayName: String, mimeType: String, path: String,
        collection: Uri,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                put(MediaStore.Images.Media.RELATIVE_PATH, path)
            }
            val resolver = contentResolver
            // If insert returns null, nothing is written and myFinaluri keeps whatever value it
            // had before.
            resolver.insert(collection, contentValues)?.also {
                myFinaluri = it
                resolver.openOutputStream(myFinaluri)?.use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
            }
        } else {
            // Below Q the PNG is written straight into the public directory, and myFinaluri is not
            // set. Sharing on those versions uses shareFile instead.
            val directory =
                Environment.getExternalStoragePublicDirectory(path)
            val file = File(directory, displayName)
            FileOutputStream(file).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
        }
    }

    /**
     * Without an installed and enabled Facebook app, or without mPath, only the "Facebook app not
     * available" snackbar appears.
     */
    private fun shareImageWithFacebook() {
        var message = "Facebook app not available"
        if (isApplicationInstalledAndEnabled("com.facebook.katana")) {
            if (mPath != null) {
                message = "Unable to find play store app"
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/jpeg"
                    val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(
                            this,
                            "$packageName.provider",
                            File(mPath!!)
                        )
                    } else {
                        Uri.fromFile(File(mPath!!))
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.setPackage("com.facebook.katana")
                    // When no activity resolves, nothing launches and the return below still skips
                    // the snackbar, so the user gets no message.
                    if (intent.resolveActivity(packageManager) != null) {
                        // The photo is posted through the SDK before the share sheet opens, so the
                        // post happens even if the user then cancels that sheet.
                        sharePhotoToFacebook()
                        startActivity(intent)
                    }
                    return
                } catch (e: ActivityNotFoundException) { }
            }
        }
        showPopUp(message)
    }

    /**
     * Same flow as the Facebook helper, but with no SDK post; it only hands the file URI to the
     * Instagram app.
     */
    private fun shareImageWithInstagram() {
        var message = "Instagram app not available"
        if (isApplicationInstalledAndEnabled("com.instagram.android")) {
            if (mPath != null) {
                message = "Unable to find play store app"
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/jpeg"
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(
                            this,
                            "$packageName.provider",
                            File(mPath!!)
                        )
                    } else {
                        Uri.fromFile(File(mPath!!))
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.setPackage("com.instagram.android")
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    }
                    return
                } catch (e: ActivityNotFoundException) { }
            }
        }
        showPopUp(message)
    }

    private fun sharePhotoToFacebook() {
        // decodeFile returns null when the file at mPath is missing or can't be decoded.
        val image = BitmapFactory.decodeFile(mPath)
        val photo: SharePhoto = SharePhoto.Builder().setBitmap(image)
            .setCaption("Give me my code or I will ... you know, do that thing you don't like!").build()
        val content = SharePhotoContent.Builder().addPhoto(photo).build()
        // The null callback means success or failure of the post is never reported back here.
        ShareApi.share(content, null)
    }

    private fun showPopUp(message: String) {
        // Needs the activity_final layout to be set, since the snackbar is anchored to
        // nsv_root_final.
        Snackbar.make(findViewById<NestedScrollView>(R.id.nsv_root_final), message, Snackbar.LENGTH_SHORT).show()
    }

    private fun showRatingDialog() {
        ratingDialog = Dialog(this)
        ratingDialog?.setContentView(R.layout.dialog_rating)
        // Not cancelable, so the only ways out are the two buttons or the dismiss in onDestroy.
        ratingDialog?.setCancelable(false)
        ratingDialog?.show()

        ratingDialog?.findViewById<TextView>(R.id.tv_suggestions)?.setOnClickListener {
            // Both buttons record the answer before leaving, so the prompt won't return whichever
            // one is chosen.
            editSharedPreferences()
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf("feedback@example.com")
            )
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                resources.getString(R.string.app_name) + " Suggestions"
            )
            startActivity(intent)
            ratingDialog?.dismiss()
        }

        ratingDialog?.findViewById<TextView>(R.id.tv_rating)?.setOnClickListener {
            editSharedPreferences()
            val appPackageName: String = packageName
            // The app's own package name opens its own store page, with openPlayStore handling
            // offline and missing-store cases.
            openPlayStore(appPackageName)
            ratingDialog?.dismiss()
        }
    }

    /*Watermark*/
    fun addWatermark(original: Bitmap?, watermark: Bitmap, scale: Float): Bitmap {
        // Draws original into a new ARGB_8888 bitmap of the same size, then scales the watermark
        // so its height is scale times the original height and puts it flush in the bottom-right
        // corner; on any exception it returns original unchanged.
        try {
            val result = Bitmap.createBitmap(original!!.width, original.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)

            val paint = Paint(
                Paint.FILTER_BITMAP_FLAG or
                        Paint.DITHER_FLAG or
                        Paint.ANTI_ALIAS_FLAG
            )
            canvas.drawBitmap(original, 0f, 0f, paint)

            val originalHeight = original.height.toFloat()
            val desiredWatermarkHeight = originalHeight * scale
            // Example: original 1000×800, watermark 200×100, scale 0.06 gives a desired height of
            // 48 and watermarkScale 0.48.
            val watermarkScale = desiredWatermarkHeight / watermark.height.toFloat()


            val matrix = Matrix()
            matrix.postScale(watermarkScale, watermarkScale)

            val rf = RectF(0f, 0f, watermark.width.toFloat(), watermark.height.toFloat())
            // mapRect yields the scaled size, 96×48 in the example, which is needed to work out
            // the corner offset.
            matrix.mapRect(rf)


            // Applied after the scale, so the offset is in output pixels: (1000−96, 800−48) =
            // (904, 752) in the example.
            matrix.postTranslate(
                original.width.toFloat() - rf.width(),
                original.height.toFloat() - rf.height()
            )

            canvas.drawBitmap(watermark, matrix, paint)

            return result
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return original!!
    }

    override fun onBackPressed() {
        // super is not called, so back only leaves this screen through the Exit button.
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@FinalActivity)
        builder.setTitle("Are you sure want to exit?")
            .setMessage("All of the changes will lost..!")
            .setCancelable(false)
            .setPositiveButton("Exit", DialogInterface.OnClickListener {
                    dialogInterface: DialogInterface, i: Int -> finish()
            })
            .setNegativeButton("Cancel", DialogInterface.OnClickListener {
                    dialogInterface: DialogInterface, i: Int -> dialogInterface.cancel()
            })
        val alert = builder.create()
        alert.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HideStatusBar.hideStatusBar(this)
        setContentView(R.layout.activity_final)
        val displayMetrics = DisplayMetrics()
        // Pixel size is read once here; setMoreAppsAdapter later divides it to size the grid
        // items.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        mScreenHeight = displayMetrics.heightPixels
        mScreenWidth = displayMetrics.widthPixels
        mFinalPresenter = FinalPresenter(this)
        mCheckNetworkStatus = CheckNetworkStatus()

        mRvMoreApps = findViewById(R.id.rv_more_apps_final)
        mRvMoreApps.layoutManager = GridLayoutManager(this, 4)
        mShake = AnimationUtils.loadAnimation(this, R.anim.shake)

        // getPreferences uses a file private to this activity, so "count" is separate from other
        // screens' preferences.
        val preferences = getPreferences(MODE_PRIVATE)
        sharedPreferences = preferences
        val count = preferences.getInt("count", 0)
        if (count == 0) {
            showRatingDialog()
        }

        mFinalPresenter.loadMoreApps()
        mPath = intent.getStringExtra(getString(R.string.text_image_path))

        // A random UUID gives each save a distinct display name, so repeated visits never
        // overwrite one another.
        val displayName = UUID.randomUUID().toString()
        // Only Q+ saves and watermarks sharebitmap here, once: a recreated screen keeps the uri it
        // saved. A missing or recycled bitmap ends the activity, because nothing could be shared.
        if (savedInstanceState?.containsKey(KEY_FINAL_URI) == true) {
            // Restoring the saved URI keeps a recreated screen from inserting a second copy of the
            // same image.
            myFinaluri = savedInstanceState.getParcelable(KEY_FINAL_URI)!!
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // Now we are able to save our processed image with our custom logic
            if (sharebitmap != null) {
                if (!sharebitmap!!.isRecycled) {
                    try {
                        //Fetch watermark from drawable
                        val waterMark = BitmapFactory.decodeResource(resources, R.drawable.image_water_mark);
                        //Add watermark
                        sharebitmap = addWatermark(sharebitmap!!, waterMark, 0.06f);
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                } else {
                    Toast.makeText(this, "Something went wrong,Try Again Later", Toast.LENGTH_SHORT).show()
                    finish()
                    return
                }
            } else {
                Toast.makeText(this, "Something went wrong,Try Again Later", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            // Saved under Pictures in external images; the resulting URI is what the share button
            // sends on Q+.
            saveImageToStorage(sharebitmap!!, displayName, "image/png",
                Environment.DIRECTORY_PICTURES,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        }

        findViewById<RelativeLayout>(R.id.llShare).setOnClickListener {
            var message: String?
            try {
                val newIntent = Intent(Intent.ACTION_SEND)
                // EXTRA_SUBJECT is set too, and receiving apps choose which of these extras to
                // use.
                newIntent.putExtra("sms/body", "princessy")
                newIntent.type = "image/png"
                newIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Made with Android App - Macho... "
                )
                // The share URI depends on the version. Q+ uses the MediaStore URI from
                // saveImageToStorage. N to P wraps shareFile with FileProvider, because file URIs
                // sent to other apps throw on N+. Older versions pass a plain file URI.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        newIntent.putExtra(Intent.EXTRA_STREAM, myFinaluri)
                        // A chooser is built on every branch, so the user always picks the target
                        // app.
                        Intent.createChooser(newIntent, "Share image by...")
                    }else{
                        // The authority must match the provider declared for this package. A null
                        // shareFile throws here and ends in the toast below.
                        val photoURI = FileProvider.getUriForFile(
                            this,
                            applicationContext.packageName + ".provider",
                            shareFile!!
                        )
                        myFinaluri = photoURI
                        newIntent.putExtra(Intent.EXTRA_STREAM, myFinaluri)
                        Intent.createChooser(newIntent, "Share image by...")
                    }
                } else {
                    myFinaluri = Uri.parse("file:${shareFile.toString()}")
                    newIntent.putExtra(Intent.EXTRA_STREAM, myFinaluri)
                    Intent.createChooser(newIntent, "Share image by...")
                }

                startActivity(intent)
                return@setOnClickListener
            } catch (e: NullPointerException) {
                e.printStackTrace()
                message = e.message
            } catch (e: Exception) {
                e.printStackTrace()
                message = e.message
            }
            // The text is the caught exception's message, which may be null.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        findViewById<RelativeLayout>(R.id.llMore).setOnClickListener {
            // Starts as the offline text and becomes the store message once the network check
            // passes.
            var message = "please enable internet"
            if (mCheckNetworkStatus.isNetworkAvailable(this)) {
                message = "Unable to find play store app"
                try {
                    val url = "https://play.google.com/store/apps/developer?id=Sample+Studio"
                    val storeIntent = Intent(Intent.ACTION_VIEW)
                    storeIntent.data = Uri.parse(url)
                    storeIntent.setPackage("com.android.vending")
                    // When no store activity resolves, nothing launches and the return skips any
                    // message.
                    if (storeIntent.resolveActivity(packageManager) != null) {
                        startActivity(storeIntent)
                    }
                    return@setOnClickListener
                } catch (e: ActivityNotFoundException) {
                    showPopUp(message)
                }
            } else {
                showPopUp(message)
            }
        }

        // Closes this screen at once, without the confirmation dialog that back shows.
        findViewById<RelativeLayout>(R.id.ll_gallery).setOnClickListener {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Below Q nothing is saved until a share click has set the URI.
        if (::myFinaluri.isInitialized) outState.putParcelable(KEY_FINAL_URI, myFinaluri)
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog from outliving its activity window.
        ratingDialog?.dismiss()
        // The adapter is detached before the presenter is shut down.
        mRvMoreApps.adapter = null
        mFinalPresenter.onDestroy()
        super.onDestroy()
    }

    override fun setMoreAppsAdapter(moreAppsModel: MoreAppsModel) {
        // Example: on a 1080×1920 screen, each item is 284 px wide (1080/3.8) and 426 px high
        // (1920/4.5).
        val itemWidth = (mScreenWidth / 3.8).toInt()
        val itemHeight = (mScreenHeight / 4.5).toInt()
        val listener: RvMoreAppsAdapter.OnClickListener = object : RvMoreAppsAdapter.OnClickListener {
            override fun onAppClicked(appId: String) {
                // Taps go through openPlayStore, so the same offline and missing-store messages
                // apply.
                openPlayStore(appId)
            }
        }
        mRvMoreApps.adapter = RvMoreAppsAdapter(
            this,
            moreAppsModel,
            itemWidth,
            itemHeight,
            15,
            listener,
            MoreAPP.removeMoreApp(moreAppsModel, this)
        )
    }
}
