// Two-finger gesture detector that reports scale, focus and span vector to a listener with the view.
package com.telrania.princessy.utils

import android.view.MotionEvent
import android.view.View

import kotlin.math.hypot

/**
 * Values are measured against the event at which the gesture began, or at which the listener's
 * onScale last returned true, so a listener that returns false gets the change since the start.
 */
class ScaleGestureDetector(private val mListener: OnScaleGestureListener) {

    /**
     * onScaleBegin decides whether a gesture starts: returning false leaves isInProgress false, so
     * moves are ignored until another pointer goes down.
     */
    interface OnScaleGestureListener {
        fun onScale(view: View, detector: ScaleGestureDetector): Boolean
        fun onScaleBegin(view: View, detector: ScaleGestureDetector): Boolean
        fun onScaleEnd(view: View, detector: ScaleGestureDetector)
    }

    /**
     * These defaults accept the start and never rebase, so a subclass overrides only what it
     * needs.
     */
    open class SimpleOnScaleGestureListener : OnScaleGestureListener {
        override fun onScale(view: View, detector: ScaleGestureDetector): Boolean = false
        override fun onScaleBegin(view: View, detector: ScaleGestureDetector): Boolean = true
        override fun onScaleEnd(view: View, detector: ScaleGestureDetector) {}
    }

    var isInProgress = false
        private set
    var focusX = 0f
        private set
    var focusY = 0f
        private set
    /**
     * The vector from the first tracked finger to the second, overwritten in place on each update;
     * a caller that keeps it must copy it, as MultiTouchListener does with set.
     */
    val currentSpanVector = Vector2D()

    private var mPrevSpan = 0f
    private var mCurrSpan = 0f
    private var mPointerId0 = INVALID_POINTER_ID
    private var mPointerId1 = INVALID_POINTER_ID

    /**
     * Example: fingers 100 apart at the base and 150 apart now give 1.5; a base span of zero gives
     * 1.
     */
    val scaleFactor: Float
        get() = if (mPrevSpan > 0f) mCurrSpan / mPrevSpan else 1f

    fun onTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> end(view)
            // Only the pointers at index 0 and 1 are tracked, and only when no gesture is running;
            // a third finger going down changes nothing.
            MotionEvent.ACTION_POINTER_DOWN -> if (!isInProgress && event.pointerCount >= 2) {
                mPointerId0 = event.getPointerId(0)
                mPointerId1 = event.getPointerId(1)
                // The first update sets the base span too, so scaleFactor starts at 1.
                if (update(event)) {
                    mPrevSpan = mCurrSpan
                    isInProgress = mListener.onScaleBegin(view, this)
                }
            }
            MotionEvent.ACTION_MOVE -> if (isInProgress && update(event)) {
                if (mListener.onScale(view, this)) mPrevSpan = mCurrSpan
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val id = event.getPointerId(event.actionIndex)
                // Lifting either tracked finger ends the gesture; lifting an untracked finger
                // leaves it running.
                if (id == mPointerId0 || id == mPointerId1) end(view)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> end(view)
        }
        return true
    }

    private fun update(event: MotionEvent): Boolean {
        val index0 = event.findPointerIndex(mPointerId0)
        val index1 = event.findPointerIndex(mPointerId1)
        // If a tracked pointer is missing from the event, the previous values stay and no callback
        // is sent.
        if (index0 < 0 || index1 < 0) return false
        val x0 = event.getX(index0)
        val y0 = event.getY(index0)
        val x1 = event.getX(index1)
        val y1 = event.getY(index1)
        currentSpanVector.set(x1 - x0, y1 - y0)
        mCurrSpan = hypot(x1 - x0, y1 - y0)
        focusX = (x0 + x1) / 2f
        focusY = (y0 + y1) / 2f
        return true
    }

    private fun end(view: View) {
        if (isInProgress) {
            isInProgress = false
            mListener.onScaleEnd(view, this)
        }
        // The ids are reset on every end, even when no gesture was running.
        mPointerId0 = INVALID_POINTER_ID
        mPointerId1 = INVALID_POINTER_ID
    }

    companion object {
        private const val INVALID_POINTER_ID = -1
    }
}
