package com.telrania.princessy.network.model

import a3.c_2

data class BgModelCategory(
    @c_2("categories")
    var list: List<Categories>) {

    /**
     * refcode carries the annotated name "id"; categoryName carries "name".
     */
    data class Categories(
        @c_2("name")
        val categoryName: String,

        @c_2("id")
        val refcode: String
    )
}
