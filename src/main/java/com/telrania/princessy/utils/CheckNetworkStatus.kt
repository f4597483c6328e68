// Connectivity check.
package com.telrania.princessy.utils

import android.content.Context
import android.net.ConnectivityManager

class CheckNetworkStatus {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        // With no active network, activeNetworkInfo is null and the comparison gives false, as it
        // also does for a network still connecting.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
