// Stand-in for the esafirm image picker's ImagePickerSavePath (not served in Maven Central).
package com.esafirm.imagepicker.features

data class ImagePickerSavePath(val path: String, val isRelative: Boolean = true)
