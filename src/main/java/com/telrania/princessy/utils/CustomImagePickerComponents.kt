// The image picker's components for this app: picked images are copied to app storage.
package com.telrania.princessy.utils

import android.content.Context

import com.esafirm.imagepicker.features.DefaultImagePickerComponents

/**
 * Adds nothing of its own: all behaviour comes from DefaultImagePickerComponents, with the context
 * and storage flag passed straight through.
 */
class CustomImagePickerComponents(context: Context, useInternalStorage: Boolean) :
    DefaultImagePickerComponents(context, useInternalStorage)
