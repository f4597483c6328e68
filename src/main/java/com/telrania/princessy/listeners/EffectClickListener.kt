// Receives the filter of the effect tile the user picked.
package com.telrania.princessy.listeners

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * A single-method fun interface, so callers can pass a Kotlin lambda; the filter argument can be
 * null.
 */
fun interface EffectClickListener {
    fun onEffectClicked(filter: GPUImageFilter?)
}
