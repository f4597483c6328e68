// Icon event: scales and rotates the selected sticker around its centre.
package com.telrania.princessy.textSticker

import android.view.MotionEvent

class ZoomIconEvent : StickerIconEvent {
    /**
     * Every move on this icon goes whole to the view, which does the scaling and rotating; the
     * icon keeps no state between moves.
     */
    override fun onActionMove(view: TextStickerView, event: MotionEvent) {
        view.zoomAndRotateCurrentSticker(event)
    }

    override fun onActionUp(view: TextStickerView, event: MotionEvent) {
        view.zoomFinished()
    }
}
