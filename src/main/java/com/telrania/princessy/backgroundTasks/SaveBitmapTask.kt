/*
 * Saves a bitmap as a PNG in a subfolder of the app's private files directory and remembers the
 * latest file path in SharedPreferences, under a key chosen by that subfolder. The constructor
 * reads the stored path. doInBackground overwrites that file if it still exists, or else creates a
 * new timestamped file and records its path. onPostExecute passes the path, or null, to the
 * callback. Only the three-argument constructor sets the context, preferences and stored path that
 * doInBackground relies on.
 */
package com.telrania.princessy.backgroundTasks

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.AsyncTask

import com.telrania.princessy.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.sql.Timestamp
import java.util.Date

class SaveBitmapTask : AsyncTask<Bitmap, Void, String?> {

    private lateinit var mWeakReference: WeakReference<Context>
    private var mCallback: Callback? = null
    /**
     * Names the subfolder and picks the preference key: TYPE_ONE uses path_key, and any other
     * value, such as TYPE_TWO, uses path_key_other.
     */
    private var mDir: String = TYPE_ONE
    private lateinit var mSharedPreferences: SharedPreferences
    private var mPath: String? = null

    constructor() : super()

    constructor(context: Context, dir: String, callback: Callback) {
        mWeakReference = WeakReference(context)
        mCallback = callback
        mDir = dir
        mSharedPreferences = mWeakReference.get()!!.getSharedPreferences(mWeakReference.get()!!.resources.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        mPath = mSharedPreferences.getString(if (dir == TYPE_ONE) mWeakReference.get()!!.resources.getString(R.string.path_key) else mWeakReference.get()!!.resources.getString(R.string.path_key_other), null)
    }

    private fun createFile(directory: File, bitmap: Bitmap?): String? {
        val file = File(directory.absolutePath + File.separator + Timestamp(Date().time) + "Image.png")
        // createNewFile returns false if a file of that name already exists, and then nothing is
        // written and null is returned.
        return if (file.createNewFile()) {
            saveFile(file, bitmap)
            savePath(file.absolutePath)
            file.absolutePath
        } else
            null

    }

    private fun saveFile(file: File, bitmap: Bitmap?) {
        // A null bitmap leaves the file empty, yet createFile still records its path.
        if (bitmap == null) return

        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        FileOutputStream(file).use { it.write(bytes.toByteArray()) }
    }

    private fun savePath(path: String) {
        val editor = mSharedPreferences.edit()
        editor.putString(if (mDir == TYPE_ONE) mWeakReference.get()!!.resources.getString(R.string.path_key) else mWeakReference.get()!!.resources.getString(R.string.path_key_other), path)
        editor.apply()
    }

    override fun doInBackground(vararg bitmaps: Bitmap): String? {
        val directory = File(mWeakReference.get()!!.filesDir, mDir)
        try {
            // If the folder neither exists nor can be made, control falls through to return null.
            if (directory.exists() || directory.mkdirs())
                return if (mPath == null) {
                    createFile(directory, bitmaps[0])
                } else {
                    // Overwrite the previously saved image if it is still there
                    val file = File(mPath!!)
                    if (file.exists()) {
                        saveFile(file, bitmaps[0])
                        file.absolutePath
                    } else {
                        createFile(directory, bitmaps[0])
                    }
                }
        } catch (e: IOException) {

        } catch (se: SecurityException) {

        }

        // Also reached after an IOException or SecurityException, so the callback receives null.
        return null
    }

    override fun onPostExecute(path: String?) {
        super.onPostExecute(path)
        mCallback?.onSavingFinished(path)
    }

    interface Callback {
        fun onSavingFinished(path: String?)
    }

    companion object {
        const val TYPE_ONE = "main"
        const val TYPE_TWO = "other"
    }
}
