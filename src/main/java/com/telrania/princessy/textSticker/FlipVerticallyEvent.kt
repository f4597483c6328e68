// Icon event: mirrors the selected sticker top to bottom.
package com.telrania.princessy.textSticker

import android.view.MotionEvent

class FlipVerticallyEvent : StickerIconEvent {
    override fun onActionUp(view: TextStickerView, event: MotionEvent) {
        // false selects the top-to-bottom mirror on lift, toggling bit 1 of the sticker's flips.
        view.flipCurrentSticker(false)
    }
}
