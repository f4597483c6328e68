// Icon event: removes the selected sticker.
package com.telrania.princessy.textSticker

import android.view.MotionEvent

class DeleteIconEvent : StickerIconEvent {
    /**
     * The action runs when the finger lifts; down and move keep the interface's empty defaults.
     */
    override fun onActionUp(view: TextStickerView, event: MotionEvent) {
        view.removeCurrentSticker()
    }
}
