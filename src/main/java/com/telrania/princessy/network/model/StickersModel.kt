/*
 * Gson target for an imageUrl string plus an array of id and image entries.
 */
package com.telrania.princessy.network.model

import com.google.gson.annotations.SerializedName

/**
 * list takes its array from categories, stickers or overlays; if several are present, Gson keeps
 * the last one it reads.
 */
data class StickersModel(
    @SerializedName("imageUrl")
    val imageUrl: String,

    @SerializedName(value = "categories", alternate = ["stickers", "overlays"])
    val list: List<Categories>) {

    data class Categories(
        @SerializedName("id")
        val refCode: String,

        @SerializedName("image")
        val image: String
    )
}
