/*
 * Holds a Gson-parsed JSON object with an iconUrl string and the promoAds array, exposed as list.
 */
package com.telrania.princessy.network.model

import com.google.gson.annotations.SerializedName

data class AdAppsModel(
    @SerializedName("iconUrl")
    val iconUrl: String,

    @SerializedName("promoAds")
    val list: List<PromoAds>) {

    /**
     * One promoAds element; each field reads its same-named JSON key.
     */
    data class PromoAds(
        @SerializedName("name")
        val name: String,

        @SerializedName("icon")
        val icon: String,

        @SerializedName("appId")
        val appId: String
    )
}
