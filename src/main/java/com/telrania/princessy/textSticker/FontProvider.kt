// The font list of the text tools: system font families only.
package com.telrania.princessy.textSticker

import android.content.res.Resources
import android.graphics.Typeface

class FontProvider(@Suppress("UNUSED_PARAMETER") resources: Resources) {

    val fontNames: List<String> = listOf(
        "sans-serif", "sans-serif-light", "sans-serif-thin", "sans-serif-medium", "sans-serif-black",
        "sans-serif-condensed", "sans-serif-smallcaps", "serif", "monospace", "serif-monospace", "casual", "cursive"
    )

    /**
     * The style is always normal here; TextSticker.resizeText applies bold and italic on top of
     * the family.
     */
    fun getTypeface(name: String): Typeface = Typeface.create(name, Typeface.NORMAL)
}
