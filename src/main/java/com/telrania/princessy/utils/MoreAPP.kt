// Filters the promoted apps down to those not installed on the device.
package com.telrania.princessy.utils

import android.content.Context
import android.content.pm.PackageManager

import com.telrania.princessy.network.model.MoreAppsModel

object MoreAPP {

    /**
     * This app's own package counts as installed. A null model gives an empty list.
     */
    fun removeMoreApp(moreAppsModel: MoreAppsModel?, context: Context): ArrayList<MoreAppsModel.PromoAds> {
        val result = ArrayList<MoreAppsModel.PromoAds>()
        // A null model gives the same empty list as a model whose list is empty.
        if (moreAppsModel == null) return result
        for (promoAds in moreAppsModel.list) {
            // The list's order is kept, and an appId listed twice is added twice if it is not
            // installed.
            if (promoAds.appId != context.packageName && !isInstalled(context, promoAds.appId)) {
                result.add(promoAds)
            }
        }
        return result
    }

    private fun isInstalled(context: Context, packageName: String): Boolean {
        return try {
            // Flag 0 asks for no extra package details; only whether the lookup succeeds matters,
            // because NameNotFoundException means the package is absent.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
