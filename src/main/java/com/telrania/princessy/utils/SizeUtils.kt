/*
 * Pixel helpers: converts dp to whole pixels using the display density, and reads the theme's
 * action bar height in pixels, returning 0 when the theme does not define it.
 */
package com.telrania.princessy.utils

import android.content.Context
import android.util.TypedValue

object SizeUtils {

    fun convertDpToPx(dp: Int, context: Context
    ): Int {
        val metrics = context.resources.displayMetrics
        // The float result is truncated, not rounded: 3 dp at density 1.5 gives 4.5, so the result
        // is 4.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            metrics
        ).toInt()
    }

    fun getActionBarHeight(context: Context): Int {
        val tv = TypedValue()
        // Passing true makes a theme reference resolve to its final value, so tv.data holds a
        // dimension.
        if(context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(
                tv.data,
                context.resources.displayMetrics
            )
        }
        return 0
    }
}
