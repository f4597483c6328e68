// What an icon of TextStickerView does when it is touched.
package com.telrania.princessy.textSticker

import android.view.MotionEvent

/**
 * Every phase has an empty default, so an event overrides only the phases it needs;
 * TextStickerView calls them for the down, move and up of a gesture that starts on the icon.
 */
interface StickerIconEvent {
    fun onActionDown(view: TextStickerView, event: MotionEvent) {}
    fun onActionMove(view: TextStickerView, event: MotionEvent) {}
    fun onActionUp(view: TextStickerView, event: MotionEvent) {}
}
