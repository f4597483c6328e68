/*
 * Saves an edited bitmap as a PNG in the shared Pictures folder, in a subfolder named after the
 * app, off the main thread, then hands the outcome to a Callback. On Android 10 and later it
 * writes the bytes through a new MediaStore record and returns the content URI as a string. On
 * older versions it first stamps a watermark in the bottom-right corner, writes the file directly,
 * registers its path with MediaStore and returns the absolute path. onPostExecute passes that
 * string, the file and the original bitmap to the callback.
 */
package com.telrania.princessy.backgroundTasks

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.telrania.princessy.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.sql.Timestamp
import java.util.Date
import java.util.UUID

@Suppress("DEPRECATION")
class SaveFinalBitmapTask : AsyncTask<Bitmap?, Void?, String?> {
    /**
     * Holds the bitmap as given to doInBackground, without the watermark, and is what the callback
     * receives as finalBitmap.
     */
    private var mFinalBitmap: Bitmap? = null
    /**
     * This and mContext both come from the same constructor argument; the older-version path reads
     * the context through this reference, while the Android 10+ path uses mContext.
     */
    private var mWeakReference: WeakReference<Context>? = null
    private var mCallback: Callback? = null
    /**
     * Only the pre-10 branch sets this, so on Android 10 and later the callback receives null
     * here.
     */
    private var mFile: File? = null
    private var mContext: Context? = null

    constructor()

    constructor(context: Context, callback: Callback?) : this() {
        this.mWeakReference = WeakReference(context)
        this.mCallback = callback
        this.mContext = context
    }

    /**
     * Builds a new bitmap with the same size and config, draws the original at the origin, then
     * scales the watermark to one third of the image width while keeping its aspect ratio.
     * Example: a 900x1200 image with a 600x200 watermark gives ratio 3, a 300x100 watermark, drawn
     * at (600, 1100).
     */
    private fun getBitmapWithWaterMark(bitmap: Bitmap): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val b = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        var wmBitmap = BitmapFactory.decodeResource(mWeakReference?.get()!!.resources,R.drawable.image_water_mark)
        val aspectRatio = wmBitmap.width.toFloat() / wmBitmap.height.toFloat()
        val newWidth = bitmap.width / 3
        val newHeight = (newWidth / aspectRatio).toInt()
        wmBitmap = Bitmap.createScaledBitmap(wmBitmap, newWidth, newHeight, false)
        val canvas = Canvas(b)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        canvas.drawBitmap(wmBitmap, (bitmap.width - wmBitmap.width).toFloat(), (bitmap.height - wmBitmap.height).toFloat(), paint)
        return b
    }

    private fun insertImageIntoGallery(filePath: String) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        values.put(MediaStore.MediaColumns.DATA, filePath)
        mWeakReference!!.get()!!.applicationContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    private fun saveImage(bitmap: Bitmap): File? {
        val externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val file = File(externalDir, mWeakReference!!.get()!!.resources.getString(R.string.app_name))
        // The folder is used if it exists or can be created; otherwise nothing is written and null
        // is returned.
        if (file.exists() || file.mkdir()) {
            // Timestamp's string form carries the date and time to fractions of a second, so two
            // saves in the same millisecond get the same name; createNewFile then fails and null
            // is returned.
            val fileName = file.absolutePath + File.separator + Timestamp(Date().time) + ".png"
            val imageFile = File(fileName)
            try {
                if (imageFile.createNewFile()) {
                    val bos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                    FileOutputStream(imageFile).use { it.write(bos.toByteArray()) }
                    insertImageIntoGallery(imageFile.absolutePath)
                    return imageFile
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    @Throws(IOException::class)
    private fun writePictureToFile(picture: ContentValues, bytes: ByteArray): Uri {
        var outputStream: OutputStream?
        val resolver = mContext!!.contentResolver
        var destinationUri: Uri? = null
        try {
            destinationUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture)
            if (null == destinationUri) {
                throw IOException("Failed to create new MediaStore record.")
            }
            outputStream = resolver.openOutputStream(destinationUri)
            if (null == outputStream) {
                throw IOException("Failed to get output stream.")
            }
            outputStream.use { it.write(bytes) }
            return destinationUri
        } catch (e: IOException) {
            if (null != destinationUri) {
                resolver.delete(destinationUri, null, null)
            }
            throw e
        }
    }

    /**
     * Only the first bitmap is used, and the result is null whenever saving fails.
     */
    override fun doInBackground(vararg bitmaps: Bitmap?): String? {
        mFinalBitmap = bitmaps[0]
        // Android 10+ saves through MediaStore; older versions write a watermarked file directly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val name = generateName()
            val content = ContentValues()
            val destinationPath: String = Environment.DIRECTORY_PICTURES + File.separator + mContext!!.resources.getString(R.string.app_name)
            content.put(MediaStore.Images.Media.DISPLAY_NAME, name)
            content.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            content.put(MediaStore.Images.Media.RELATIVE_PATH, destinationPath)
            val bitmap: Bitmap = bitmaps[0]!!
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val bytes: ByteArray = stream.toByteArray()
            try {
                return writePictureToFile(content, bytes).toString()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        } else {
            mFile = saveImage(getBitmapWithWaterMark(bitmaps[0]!!))
            return mFile?.absolutePath
        }
    }

    fun generateName(): String? {
        return "${UUID.randomUUID()}.png"
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        if (mCallback != null) {
            mCallback!!.onSavingFinished(result, mFile, mFinalBitmap)
        }
    }

    interface Callback {
        fun onSavingFinished(result: String?, file: File?, finalBitmap: Bitmap?)
    }
}
