/*
 * Loads an image from a file path or app resource, or takes a ready bitmap, and scales it to fit a
 * target width and height. Each public resizeBitmap overload first writes the target size into the
 * shared mTargetWidth and mTargetHeight fields, which the private decode and resize steps then
 * read, so those fields must be set before any of them runs. Path and resource images are decoded
 * twice: once for bounds only, then with power-of-two subsampling. Path images are also turned
 * upright from their EXIF orientation before the final resize, which writes centring offsets into
 * mXOffset and mYOffset.
 */
package com.telrania.princessy.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

import java.io.IOException

class BitmapResizer {

    /**
     * Target size for the current call; every resizeBitmap overload overwrites these, and resize
     * and the sampling step read them.
     */
    var mTargetWidth = 0
    var mTargetHeight = 0

    /**
     * Half the gap between the target and the bitmap after its first scale in resize; a negative
     * value means that side overflowed the target.
     */
    var mXOffset = 0f
    var mYOffset = 0f

    /**
     * Returns the largest power of two that keeps both halved sides at or above the request. For
     * example, 4000x3000 with a 1000x750 request goes 1 to 2 to 4 and stops, so the image decodes
     * at 1000x750. The result is 1 when the image is no larger than the request on either side.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            while ((halfHeight / inSampleSize) >= reqHeight &&
                (halfWidth / inSampleSize) >= reqWidth)
            {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    private fun decodeSampledBitmapFromPath(path: String): Bitmap? {
        val options: BitmapFactory.Options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(path, options)

        options.inSampleSize = calculateInSampleSize(options, mTargetWidth, mTargetHeight)

        options.inJustDecodeBounds = false
        // Returns null when the file cannot be decoded as an image.
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        val rotation = getRotation(path)
        // Rotation runs before resize so that resize picks landscape or portrait from the upright
        // size.
        if (rotation > 0) {
            return resize(getRotatedBitmap(rotation, bitmap))
        }

        return resize(bitmap)
    }

    private fun decodeSampledBitmapFromResource(
        res: Resources,
        resId: Int,
        reqWidth: Int,
        reqHeight: Int): Bitmap {
        val options: BitmapFactory.Options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeResource(res, resId, options)

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        options.inJustDecodeBounds = false
        return BitmapFactory.decodeResource(res, resId, options)
    }

    private fun getRotatedBitmap(rotation: Int, source: Bitmap): Bitmap {
        val matrix = Matrix()
        // Rotates about the centre; createBitmap with filtering on gives the rotated copy its own
        // size, so a 90 or 270 turn swaps width and height.
        matrix.postRotate(
            rotation.toFloat(),
            (source.width / 2).toFloat(),
            (source.height / 2).toFloat()
        )
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Yields 0 when EXIF cannot be read, and also for normal, flipped or unknown orientations,
     * since only the three rotation cases are mapped.
     */
    private fun getRotation(path: String): Int {
        var exif: ExifInterface
        try {
            exif = ExifInterface(path)
        } catch (e: IOException) {
            e.printStackTrace()
            return 0
        }

        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        var rotation = 0
        when(orientation){
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                rotation = 90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                rotation = 180
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                rotation = 270
            }
        }
        return rotation
    }

    /**
     * Scales the longer side (width on ties) to its target with nearest-pixel sampling. If the
     * other side then overflows, it shrinks again, keeping the aspect ratio. For example, 400x300
     * into 200x100 first becomes 200x150 (yOffset -25), then 133x100. The offset fields keep the
     * values from the first scale.
     */
    private fun resize(source: Bitmap): Bitmap {

        var bitmap = source

        try {
            val scale: Float
            if (bitmap.width >= bitmap.height) {
                scale = mTargetWidth / bitmap.width.toFloat()
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt(),
                    (bitmap.height * scale).toInt(),
                    false
                )
            } else {
                scale = mTargetHeight / bitmap.height.toFloat()
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt(),
                    (bitmap.height * scale).toInt(),
                    false
                )
            }

            // Calculate offsets
            mXOffset = (mTargetWidth - bitmap.width) / 2f
            mYOffset = (mTargetHeight - bitmap.height) / 2f

            val xOffset = mXOffset
            val yOffset = mYOffset
            // Both sides already fit inside the target, so no second scale is needed.
            if (xOffset >= 0 && yOffset >= 0) {
                return bitmap
            }

            val width = bitmap.width.toFloat()
            val height = bitmap.height.toFloat()

            // Shrink so the overflowing dimension fits, keeping the aspect ratio
            if (xOffset < 0) {
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (width - (-xOffset * 2)).toInt(),
                    (height - (-(height / (width / xOffset)) * 2)).toInt(),
                    false
                )
            } else {
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (width - (-(width / (height / yOffset)) * 2)).toInt(),
                    (height - (-yOffset * 2)).toInt(),
                    false
                )
            }
        } catch (e: IllegalArgumentException) {
            return source
        }

        return bitmap
    }

    fun resizeBitmap(res: Resources, resId: Int, width: Int, height: Int): Bitmap {

        mTargetWidth = width
        mTargetHeight = height

        return resize(decodeSampledBitmapFromResource(res, resId, width, height))
    }

    fun resizeBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {

        mTargetWidth = width
        mTargetHeight = height

        return resize(bitmap)
    }

    /**
     * Returns null when the file cannot be decoded.
     */
    fun resizeBitmap(path: String, width: Int, height: Int): Bitmap? {

        mTargetWidth = width
        mTargetHeight = height

        return decodeSampledBitmapFromPath(path)
    }
}
