// Stand-in for the esafirm image picker's components (not served in Maven Central): where picked images are copied.
package com.esafirm.imagepicker.features

import android.content.Context

interface ImagePickerComponents {
    val appContext: Context
    val useInternalStorage: Boolean
}

open class DefaultImagePickerComponents(
    context: Context,
    override val useInternalStorage: Boolean
) : ImagePickerComponents {
    override val appContext: Context = context.applicationContext ?: context
}
