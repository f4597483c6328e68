package com.telrania.princessy.view

import kotlin.jvm.internal.Lambda

/**
 * A shared no-op callback. Its Boolean argument is ignored.
 */
internal object EditActivityOnCreate1 : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
    }
}
