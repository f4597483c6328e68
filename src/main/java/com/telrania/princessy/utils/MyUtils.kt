// Small view helpers.
package com.telrania.princessy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

class MyUtils(private val mContext: Context) {

    /**
     * Draws the view, background included, into a new bitmap of the view's laid-out size.
     */
    fun loadBitmapFromView(view: View): Bitmap {
        // A view not yet laid out has a width or height of 0, and createBitmap then throws
        // IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // draw renders in the view's own coordinates, without the translation, scale or rotation
        // its parent applies.
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
