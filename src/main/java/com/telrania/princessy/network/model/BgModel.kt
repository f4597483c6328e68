/*
 * Gson target that reads the lowercase imageurl key and the wallpapers array; each element keeps
 * only its image value.
 */
package com.telrania.princessy.network.model

import com.google.gson.annotations.SerializedName

data class BgModel(
    @SerializedName("imageurl")
    val imageUrl: String,

    @SerializedName("wallpapers")
    var list: List<ImageList>) {

    data class ImageList(
        @SerializedName("image")
        val image: String
    )
}
