// A corner icon of the selected sticker in TextStickerView, with the event it runs.
package com.telrania.princessy.textSticker

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.MotionEvent

/**
 * The position is one of the corner constants below; TextStickerView combines it with the
 * sticker's flips to choose the corner where the icon is drawn and hit-tested.
 */
class BitmapStickerIcon(private val drawable: Drawable?, val position: Int) {

    private var iconEvent: StickerIconEvent? = null

    fun setIconEvent(event: StickerIconEvent) {
        iconEvent = event
    }

    /**
     * With no event set, these calls do nothing and return null.
     */
    internal fun onActionDown(view: TextStickerView, event: MotionEvent) = iconEvent?.onActionDown(view, event)

    internal fun onActionMove(view: TextStickerView, event: MotionEvent) = iconEvent?.onActionMove(view, event)

    internal fun onActionUp(view: TextStickerView, event: MotionEvent) = iconEvent?.onActionUp(view, event)

    internal fun draw(canvas: Canvas, x: Float, y: Float, radius: Float) {
        // The icon is a square of side 2 * radius centred on the corner, and its bounds are
        // truncated to ints; x 100.7 with radius 14 gives left 86 and right 114.
        drawable?.setBounds((x - radius).toInt(), (y - radius).toInt(), (x + radius).toInt(), (y + radius).toInt())
        drawable?.draw(canvas)
    }

    companion object {
        /**
         * Bit 0 means right and bit 1 means bottom, the same bits as Sticker.flips, so an xor of
         * the two swaps the side that a flip mirrors.
         */
        const val LEFT_TOP = 0
        const val RIGHT_TOP = 1
        const val LEFT_BOTTOM = 2
        const val RIGHT_BOTTOM = 3
    }
}
