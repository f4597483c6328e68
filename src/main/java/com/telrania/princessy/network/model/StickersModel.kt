package com.telrania.princessy.network.model

import a3.c_2

/**
 * One Categories shape is tagged for "categories", with "stickers" and "overlays" as alternates.
 */
data class StickersModel(
    @c_2("imageUrl")
    val imageUrl: String,

    @c_2(value = "categories", alternate = ["stickers", "overlays"])
    val list: List<Categories>) {

    data class Categories(
        @c_2("id")
        val refCode: String,

        @c_2("image")
        val image: String
    )
}
