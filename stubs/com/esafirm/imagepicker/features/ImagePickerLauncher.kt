// Stand-in for the esafirm image picker's launcher (not served in Maven Central): asks the system for images (ACTION_GET_CONTENT) and returns copies as files.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.esafirm.imagepicker.model.Image
import m2.e_2
import java.io.File

class ImagePickerLauncher(private val launcher: ActivityResultLauncher<ImagePickerConfig>) {
    /** Opens the system picker with the given config. */
    fun a(config: ImagePickerConfig) {
        launcher.launch(config)
    }
}

/** Registers the picker on this activity; the callback gets the picked images (empty when cancelled). */
fun ComponentActivity.registerImagePicker(callback: (List<Image>) -> Unit): ImagePickerLauncher {
    val launcher = registerForActivityResult(PickImagesContract()) { uris ->
        callback(uris.mapNotNull { copyToFile(this, it) })
    }
    return ImagePickerLauncher(launcher)
}

private class PickImagesContract : ActivityResultContract<ImagePickerConfig, List<Uri>>() {
    private var single = true
    private var limit = Int.MAX_VALUE

    /**
     * Only mode and limit are read from the config here. Theme, folder mode, camera, titles, save
     * path and excluded or selected images have no effect in this stub, unlike the esafirm picker,
     * which opens its own gallery screen that uses them.
     */
    override fun createIntent(context: Context, input: ImagePickerConfig): Intent {
        single = input.mode == a_2.SINGLE
        limit = input.limit
        return Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
        val uris = ArrayList<Uri>()
        val clip = intent.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
        }
        intent.data?.let { if (it !in uris) uris.add(0, it) }
        return uris.take(if (single) 1 else limit.coerceAtLeast(1))
    }
}

private fun copyToFile(context: Context, uri: Uri): Image? {
    return try {
        val components = e_2.a.getComponents()
        val base = if (components?.useInternalStorage == false) context.cacheDir else context.filesDir
        val dir = File(base, "picked_images").apply { mkdirs() }
        val file = File(dir, System.currentTimeMillis().toString() + "_" + fileName(context, uri))
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
        Image(file.absolutePath)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/** The picked file's display name, or "image.<ext>" from its MIME type; the extension is kept so callers can check it. */
private fun fileName(context: Context, uri: Uri): String {
    try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                val name = cursor.getString(0).replace('/', '_')
                if (name.isNotBlank()) return name
            }
        }
    } catch (e: Exception) {
        // No provider answered the query: fall back to the path or MIME type below.
    }
    if (uri.scheme == "file") uri.lastPathSegment?.let { if (it.contains('.')) return it }
    val type = context.contentResolver.getType(uri) ?: return "image.jpg"
    val ext = if (type == "image/jpeg") "jpg" else MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: type.substringAfter('/')
    return "image.$ext"
}
