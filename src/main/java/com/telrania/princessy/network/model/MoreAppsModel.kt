package com.telrania.princessy.network.model

import a3.c_2

data class MoreAppsModel(
    @c_2("iconUrl")
    val iconUrl: String,

    @c_2("promoAds")
    val list: List<PromoAds>) {

    /**
     * Separate from AdAppsModel.PromoAds despite identical fields; data-class equality never holds
     * across the two.
     */
    data class PromoAds(
        @c_2("name")
        val name: String,

        @c_2("icon")
        val icon: String,

        @c_2("appId")
        val appId: String
    )
}
