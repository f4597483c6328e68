package com.telrania.princessy.network.model

import a3.c_2

/**
 * Mirrors MoreAppsModel field for field, but the two types never interchange.
 */
data class AdAppsModel(
    @c_2("iconUrl")
    val iconUrl: String,

    @c_2("promoAds")
    val list: List<PromoAds>) {

    data class PromoAds(
        @c_2("name")
        val name: String,

        @c_2("icon")
        val icon: String,

        @c_2("appId")
        val appId: String
    )
}
