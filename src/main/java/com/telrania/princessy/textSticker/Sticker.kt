// A drawable item of TextStickerView, placed on the view by its matrix.
package com.telrania.princessy.textSticker

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF

abstract class Sticker {

    /**
     * Maps the sticker's local box from (0, 0) to (width, height) into view coordinates;
     * TextStickerView and TextSticker.resizeText change it.
     */
    val matrix = Matrix()

    /** Bit 0: mirrored left to right, bit 1: mirrored top to bottom. */
    internal var flips = 0

    abstract fun getWidth(): Int

    abstract fun getHeight(): Int

    abstract fun draw(canvas: Canvas)

    /** Corners in view coordinates: left-top, right-top, left-bottom, right-bottom (x, y pairs). */
    fun getMappedBoundPoints(): FloatArray {
        val w = getWidth().toFloat()
        val h = getHeight().toFloat()
        // The order is left-top, right-top, left-bottom, right-bottom; the index of a corner is
        // twice its two-bit corner number, which TextStickerView's corner lookup relies on.
        val points = floatArrayOf(0f, 0f, w, 0f, 0f, h, w, h)
        matrix.mapPoints(points)
        return points
    }

    fun getMappedCenterPoint(): PointF {
        val point = floatArrayOf(getWidth() / 2f, getHeight() / 2f)
        matrix.mapPoints(point)
        return PointF(point[0], point[1])
    }

    fun contains(x: Float, y: Float): Boolean {
        val inverse = Matrix()
        // A matrix with zero scale cannot be inverted, and then no point hits the sticker.
        if (!matrix.invert(inverse)) return false
        val point = floatArrayOf(x, y)
        inverse.mapPoints(point)
        // The test is done in local coordinates, so it follows rotation and flips, and the edges
        // count as inside.
        return point[0] >= 0f && point[0] <= getWidth() && point[1] >= 0f && point[1] <= getHeight()
    }
}
