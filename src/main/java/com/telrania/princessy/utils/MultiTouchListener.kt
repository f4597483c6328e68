// Touch listener that drags with one finger and scales/rotates with two; reports each touch-down.
package com.telrania.princessy.utils

import android.view.MotionEvent
import android.view.View

import kotlin.math.max
import kotlin.math.min

/**
 * Event coordinates are local to the touched view, so after each move the finger sits at the same
 * local point again; the previous point is therefore kept until the finger in charge changes.
 */
class MultiTouchListener(private val mOnTouchDown: ((View) -> Unit)?) : View.OnTouchListener {

    /**
     * It sees every event before the branches below, so isInProgress is already current when a
     * move is checked.
     */
    private val mScaleGestureDetector = ScaleGestureDetector(ScaleGestureListener())
    private var mActivePointerId = INVALID_POINTER_ID
    private var mPrevX = 0f
    private var mPrevY = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        mScaleGestureDetector.onTouchEvent(view, event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mPrevX = event.x
                mPrevY = event.y
                mActivePointerId = event.getPointerId(0)
                mOnTouchDown?.invoke(view)
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(mActivePointerId)
                // During a pinch, dragging is skipped, so the view is moved only by onScale and
                // not twice.
                if (index != -1 && !mScaleGestureDetector.isInProgress) {
                    // Example: a down at local (10,10) and a move to (14,10) give a delta of
                    // (4,0), which adjustTranslation turns into movement in the parent.
                    adjustTranslation(view, event.getX(index) - mPrevX, event.getY(index) - mPrevY)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The view moved during the pinch, so the remaining finger's point is taken afresh.
                val upIndex = event.actionIndex
                var index = event.findPointerIndex(mActivePointerId)
                // When the finger in charge is lifted or can't be found, another of the first two
                // pointers takes over: lifting index 0 hands over to index 1, and any other lift
                // hands over to index 0.
                if (index == -1 || index == upIndex) {
                    index = if (upIndex == 0) 1 else 0
                    mActivePointerId = event.getPointerId(index)
                }
                mPrevX = event.getX(index)
                mPrevY = event.getY(index)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mActivePointerId = INVALID_POINTER_ID
        }
        return true
    }

    private inner class ScaleGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private val mPrevSpanVector = Vector2D()
        private var mPivotX = 0f
        private var mPivotY = 0f

        override fun onScaleBegin(view: View, detector: ScaleGestureDetector): Boolean {
            mPivotX = detector.focusX
            mPivotY = detector.focusY
            mPrevSpanVector.set(detector.currentSpanVector)
            return true
        }

        override fun onScale(view: View, detector: ScaleGestureDetector): Boolean {
            // The pivot moves to where the pinch began, and the drift of the focus since then is
            // added as translation.
            computeRenderOffset(view, mPivotX, mPivotY)
            adjustTranslation(view, detector.focusX - mPivotX, detector.focusY - mPivotY)
            // Scale is clamped to 0.2..10: a scaleX of 8 times a factor of 1.5 is 12, stored as
            // 10.
            val scale = max(MIN_SCALE, min(MAX_SCALE, view.scaleX * detector.scaleFactor))
            view.scaleX = scale
            view.scaleY = scale
            // adjustAngle folds the result once: 170 plus 20 gives 190, stored as -170.
            view.rotation = adjustAngle(view.rotation + Vector2D.getAngle(mPrevSpanVector, detector.currentSpanVector))
            return false
        }
    }

    companion object {
        private const val INVALID_POINTER_ID = -1
        private const val MIN_SCALE = 0.2f
        private const val MAX_SCALE = 10f

        private fun adjustAngle(degrees: Float): Float = when {
            degrees > 180f -> degrees - 360f
            degrees < -180f -> degrees + 360f
            else -> degrees
        }

        private fun adjustTranslation(view: View, deltaX: Float, deltaY: Float) {
            val delta = floatArrayOf(deltaX, deltaY)
            // mapVectors applies the matrix's scale and rotation but not its translation, so a
            // local delta becomes movement in the parent: at scale 2, a local (4,0) moves the view
            // by 8.
            view.matrix.mapVectors(delta)
            view.translationX += delta[0]
            view.translationY += delta[1]
        }

        // Moves the pivot and shifts the translation back so nothing moves on screen.
        private fun computeRenderOffset(view: View, pivotX: Float, pivotY: Float) {
            // Returns early when the pivot is already in place, as it is on every move of a pinch
            // after the first.
            if (view.pivotX == pivotX && view.pivotY == pivotY) return
            val prev = floatArrayOf(0f, 0f)
            view.matrix.mapPoints(prev)
            view.pivotX = pivotX
            view.pivotY = pivotY
            val curr = floatArrayOf(0f, 0f)
            view.matrix.mapPoints(curr)
            // Example: at scale 2, moving pivotX from 0 to 50 maps the local origin 50 pixels to
            // the left, so translationX grows by 50 to hold the view still.
            view.translationX -= curr[0] - prev[0]
            view.translationY -= curr[1] - prev[1]
        }
    }
}
