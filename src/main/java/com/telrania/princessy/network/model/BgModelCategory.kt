/*
 * Gson target for a categories array whose entries map JSON name to categoryName and JSON id to
 * refcode.
 */
package com.telrania.princessy.network.model

import com.google.gson.annotations.SerializedName

data class BgModelCategory(
    @SerializedName("categories")
    var list: List<Categories>) {

    data class Categories(
        @SerializedName("name")
        val categoryName: String,

        @SerializedName("id")
        val refcode: String
    )
}
