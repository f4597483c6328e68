// Full-screen helper shared by the activities.
package com.telrania.princessy.utils

import android.app.Activity
import android.view.WindowManager

object HideStatusBar {

    @JvmStatic
    @Suppress("DEPRECATION")
    fun hideStatusBar(activity: Activity) {
        // The value and the mask are both FLAG_FULLSCREEN, so only that bit is set and every other
        // window flag is kept.
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }
}
