// Stand-in for the esafirm image picker's Image model (not served in Maven Central): a picked image file; b() is its path.
package com.esafirm.imagepicker.model

class Image(private val path: String) {
    fun b(): String = path
}
