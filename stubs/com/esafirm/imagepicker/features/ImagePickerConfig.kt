// Stand-in for the esafirm image picker's ImagePickerConfig (not served in Maven Central): options set in a builder block.
package com.esafirm.imagepicker.features

import com.esafirm.imagepicker.model.Image
import java.io.File

class ImagePickerConfig private constructor() {
    var mode: a_2 = a_2.MULTIPLE
    var returnMode: ReturnMode = ReturnMode.NONE
    var isFolderMode = false
    var isIncludeVideo = false
    var isOnlyVideo = false
    var language: String? = null
    var theme = 0
    var arrowColor = 0
    var limit = Int.MAX_VALUE
    var folderTitle: String? = null
    var imageTitle: String? = null
    var doneButtonText: String? = null
    var showDoneButtonAlways = false
    var isShowCamera = true
    var savePath = ImagePickerSavePath("Camera")
    var excludedImages: List<File> = emptyList()
    var selectedImages: List<Image> = emptyList()

    constructor(builder: ImagePickerConfig.() -> Unit) : this() {
        builder()
    }
}
