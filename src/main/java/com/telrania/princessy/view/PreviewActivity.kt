/*
 * Lets the user pick one image from the device gallery, checks that it can be decoded, scales it
 * to the screen size and hands the bitmap to PreviewPresenter. The presenter reports back through
 * the View callbacks: popups, the progress dialog, or opening FreeCropActivity. onCreate must run
 * first. It records the screen size, asks for storage or media permission, and builds the
 * presenter, progress dialog and animation that later callbacks use. Tapping the gallery button
 * opens the picker at once if permission is granted, otherwise only after a granted
 * REQUEST_CODE_READ_PERMISSION result.
 */
package com.telrania.princessy.view

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.widget.NestedScrollView

import com.telrania.princessy.R
import com.telrania.princessy.presenters.PreviewPresenter
import com.telrania.princessy.utils.BitmapResizer
import com.telrania.princessy.utils.CheckNetworkStatus
import com.telrania.princessy.utils.CustomImagePickerComponents
import com.telrania.princessy.utils.HideStatusBar
import com.telrania.princessy.utils.ProgressDialog
import com.esafirm.imagepicker.features.ImagePickerConfig
import com.esafirm.imagepicker.features.ImagePickerSavePath
import com.esafirm.imagepicker.features.ReturnMode
import com.esafirm.imagepicker.features.a_2
import com.esafirm.imagepicker.features.registerImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import m2.e_2
import m2.f_2

class PreviewActivity : AppCompatActivity(), PreviewPresenter.View {

    /**
     * Built in onCreate and told about onDestroy, so any presenter callback must come after
     * onCreate.
     */
    private lateinit var mPreviewPresenter: PreviewPresenter
    /**
     * Stays 0 until onCreate reads the display metrics; it is the target size given to
     * BitmapResizer.
     */
    private var mScreenWidth = 0
    private var mScreenHeight = 0

    private lateinit var mCheckNetworkStatus: CheckNetworkStatus
    private lateinit var mProgressDialog: ProgressDialog
    private lateinit var mScale: Animation
    /**
     * Written only by createImageFile.
     */
    private var mImageFilePath: String? = null

    // Storage Permissions
    private var storage_permissions =
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

    /**
     * Returned by permissions() on API 33 and above in place of the two storage permissions.
     */
    var storage_permissions_33 = arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    /**
     * Cleared and refilled on every picker result, then passed back as selectedImages in
     * createConfig, so the picker reopens with the last pick marked.
     */
    val images = ArrayList<Image>()
    /**
     * Created as a field initializer, so the launcher exists before onCreate and before any
     * gallery click. Each returned image goes through the support check and then openActivity.
     */
    private val imagePickerLauncher = registerImagePicker {
        images.clear()
        images.addAll(it)
        for (image in images) {
            try {
                val absolutePath: String = image.b()

                // Any exception from the support check or openActivity, such as a name shorter
                // than three characters, ends as the same "Unsupported image" popup.
                try {
                    if (isImageSupported(absolutePath)) {
                        openActivity(absolutePath)
                    } else {
                        showPopUp("Unsupported image")
                    }
                } catch (e: Exception) {
                    showPopUp("Unsupported image")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@PreviewActivity, "" + e.localizedMessage, Toast.LENGTH_SHORT)
                    .show()
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                Toast.makeText(this@PreviewActivity, "" + e.localizedMessage, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    companion object {
        /**
         * Only this request code makes onRequestPermissionsResult open the gallery; the request
         * made in onCreate uses 1.
         */
        private const val REQUEST_CODE_READ_PERMISSION = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HideStatusBar.hideStatusBar(this)
        setContentView(R.layout.activity_preview)

        val displayMetrics: DisplayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        mScreenHeight = displayMetrics.heightPixels
        mScreenWidth = displayMetrics.widthPixels
        // Every permission must already be granted, otherwise the request goes out as soon as the
        // screen opens.
        if (!hasPermissions(this, *permissions())) {
            requestForPermissions(permissions(), 1)
        }

        mPreviewPresenter = PreviewPresenter(this)

        mProgressDialog = ProgressDialog(this)
        // Not cancelable, so the user cannot dismiss it while the presenter is working.
        mProgressDialog.setCancelable(false)

        //Animation
        mScale = AnimationUtils.loadAnimation(this, R.anim.scale)
        mCheckNetworkStatus = CheckNetworkStatus()

        findViewById<FloatingActionButton>(R.id.fab_gallery).setAnimation(mScale)
        findViewById<FloatingActionButton>(R.id.fab_gallery).setOnClickListener {
            // Permission is checked on every tap, because it may have been revoked since onCreate.
            if (isPermissionsGranted(permissions())) {
                openGallery()
            } else {
                requestForPermissions(permissions(), REQUEST_CODE_READ_PERMISSION)
            }
        }
    }

    override fun showPopUp(message: String) {
        //Snackbar
        Snackbar.make(findViewById<NestedScrollView>(R.id.cl_root), message, Snackbar.LENGTH_SHORT).show()
    }

    override fun showProgressDialog(message: String) {
        // Dismissing first lets a second call replace the message without stacking dialogs.
        if (mProgressDialog.isShowing)
            mProgressDialog.dismiss()
        mProgressDialog.setMessage(message)
        mProgressDialog.show()
    }

    override fun onDestroy() {
        // The presenter is told before super.onDestroy so it can release its work while the
        // activity still exists.
        mPreviewPresenter.onDestroy()
        super.onDestroy()
    }

    override fun dismissProgressDialog() {
        if (mProgressDialog.isShowing)
            mProgressDialog.dismiss()
    }

    /**
     * The path travels under a key read from a string resource, so FreeCropActivity must read the
     * same key; finish removes this screen from the back stack.
     */
    override fun openFreeCropActivity(path: String) {
        startActivity(
            Intent(this, FreeCropActivity::class.java)
                .putExtra(getString(R.string.text_image_path), path)
        )
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_READ_PERMISSION) {
            // Only the first result is checked. On API 33+ it is the sole media permission; below
            // that it is READ_EXTERNAL_STORAGE.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery()
            }
        }
    }

    override fun onBackPressed() {
        val builder = AlertDialog.Builder(this)
        //set title for alert dialog
        builder.setTitle("Are you sure want to exit?")
        //set message for alert dialog
        builder.setMessage("All of the changes will lost..!")
        // Not cancelable, so the user has to choose Exit or Cancel.
        builder.setCancelable(false)

        //performing positive action
        builder.setPositiveButton("Exit") { dialogInterface, which ->
            finish()
        }
        //performing cancel action
        builder.setNegativeButton("Cancel") { dialogInterface, which ->
            dialogInterface.cancel()
        }

        // Create the AlertDialog
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    private fun openGallery() {
        imagePickerLauncher.a(createConfig())
    }

    private fun isImageSupported(fileName: String): Boolean {
        // Takes the last three characters, so "photo.GIF" gives "GIF" and is rejected before any
        // decoding.
        val extension = fileName.substring(fileName.length - 3)
        if (extension.equals("gif", ignoreCase = true)) return false
        // Decode with the default options only to read the image size
        val options = BitmapFactory.Options()
        BitmapFactory.decodeFile(fileName, options)
        // The image counts as supported only when decoding reports a positive width and height.
        return options.outWidth > 0 && options.outHeight > 0
    }

    private fun openActivity(absolutePath: String) {
        try {
            // A null bitmap and an exception both show the unknown-error popup.
            val bitmap = BitmapResizer().resizeBitmap(absolutePath, mScreenWidth, mScreenHeight)
            if (bitmap != null) {
                // The activity is passed along with the bitmap, so the presenter can call back
                // into this View.
                mPreviewPresenter.onNextClick(bitmap, this)
            } else {
                showPopUp(getString(R.string.text_unknown_error))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showPopUp(getString(R.string.text_unknown_error))
        }
    }

    /**
     * The name is "IMG_", a timestamp and "_". createTempFile then adds its own unique part and
     * ".jpg". If getExternalFilesDir returns null, Java's default temp directory is used.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "IMG_" + timeStamp + "_"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image: File = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )

        // Save the file path
        mImageFilePath = image.getAbsolutePath()
        return image
    }

    private fun permissions(): Array<String> {
        // From TIRAMISU (API 33) on, only READ_MEDIA_IMAGES is asked for.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storage_permissions_33
        } else {
            storage_permissions
        }
    }

    /**
     * Returns false at the first permission not granted. A null context skips the check and yields
     * true, and a null entry throws at the !!.
     */
    private fun hasPermissions(context: Context?, vararg permissions: String?): Boolean {
        if (context != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        permission!!
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Same loop as hasPermissions, but always checks against this activity.
     */
    private fun isPermissionsGranted(permissions: Array<String>): Boolean {

        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    private fun requestForPermissions(permission: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permission, requestCode)
    }

    /**
     * All flags are fixed locals, so every launch uses single selection, ReturnMode.ALL, folder
     * mode, no camera tile and no video.
     */
    private fun createConfig(): ImagePickerConfig {
        val isSingleMode = true
        val returnAfterCapture = true
        val folderMode = true
        val includeVideo = false
        val onlyVideo = false
        val isExclude = false

        e_2.a.a(CustomImagePickerComponents(this, true))

        return ImagePickerConfig {
            mode = if (isSingleMode) a_2.SINGLE else a_2.MULTIPLE

            returnMode =
                if (returnAfterCapture) ReturnMode.ALL else ReturnMode.NONE //when image was captured by camera, go back to app immediately

            isFolderMode = folderMode // set folder mode

            isIncludeVideo = includeVideo

            isOnlyVideo = onlyVideo

            language = "in"

            theme = R.style.AppTheme

            arrowColor = -1
            limit = 10
            folderTitle = "Folder"
            imageTitle = "Tap to select"
            doneButtonText = "DONE"
            showDoneButtonAlways = true
            isShowCamera = false

            savePath = ImagePickerSavePath("Camera")

            // An absolute path at the external storage root, marked non-relative.
            savePath = ImagePickerSavePath(
                Environment.getExternalStorageDirectory().path,
                isRelative = false
            )

            // isExclude is false, so the earlier selection is always passed in as selectedImages.
            if (isExclude)
                excludedImages = f_2.a(images)
            else
                selectedImages = images
        }
    }
}
