/*
 * Gson target with the same JSON shape as AdAppsModel: an iconUrl string and a promoAds array of
 * name, icon and appId entries.
 */
package com.telrania.princessy.network.model

import com.google.gson.annotations.SerializedName

data class MoreAppsModel(
    @SerializedName("iconUrl")
    val iconUrl: String,

    @SerializedName("promoAds")
    val list: List<PromoAds>) {

    data class PromoAds(
        @SerializedName("name")
        val name: String,

        @SerializedName("icon")
        val icon: String,

        @SerializedName("appId")
        val appId: String
    )
}
