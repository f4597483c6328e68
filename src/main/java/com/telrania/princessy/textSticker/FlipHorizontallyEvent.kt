// Icon event: mirrors the selected sticker left to right.
package com.telrania.princessy.textSticker

import android.view.MotionEvent

class FlipHorizontallyEvent : StickerIconEvent {
    override fun onActionUp(view: TextStickerView, event: MotionEvent) {
        // true selects the left-to-right mirror on lift; a second tap undoes it.
        view.flipCurrentSticker(true)
    }
}
