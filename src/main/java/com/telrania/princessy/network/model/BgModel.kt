package com.telrania.princessy.network.model

import a3.c_2

/**
 * list is var, so it can be replaced after construction; imageUrl cannot.
 */
data class BgModel(
    @c_2("imageurl")
    val imageUrl: String,

    @c_2("wallpapers")
    var list: List<ImageList>) {

    data class ImageList(
        @c_2("image")
        val image: String
    )
}
