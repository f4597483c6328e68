// 2D vector (a PointF) with the signed angle between two vectors, used by the gesture listeners.
package com.telrania.princessy.utils

import android.graphics.PointF

import kotlin.math.atan2

class Vector2D : PointF {

    constructor() : super()

    constructor(x: Float, y: Float) : super(x, y)

    companion object {
        /**
         * Angle in degrees turning vector1 onto vector2, in the range -360 to 360.
         */
        @JvmStatic
        fun getAngle(vector1: Vector2D, vector2: Vector2D): Float {
            // Example: (1,0) to (0,1) gives 90; a vector at 170 degrees to one at -170 gives -340,
            // not 20, because the difference is not folded.
            val radians = atan2(vector2.y, vector2.x) - atan2(vector1.y, vector1.x)
            return Math.toDegrees(radians.toDouble()).toFloat()
        }
    }
}
