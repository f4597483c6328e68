package com.telrania.princessy.view

import kotlin.jvm.internal.Lambda

/**
 * A single shared callback taking one Boolean. It ignores the argument and does nothing.
 */
internal object Edit2ActivityOnCreate1 : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
    }
}
