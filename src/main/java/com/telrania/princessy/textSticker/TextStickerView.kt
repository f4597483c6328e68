// Holds text stickers: draws them, selects on tap, drags, pinch-zooms/rotates, runs the corner icons.
package com.telrania.princessy.textSticker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Stickers are drawn in dispatchDraw after the children, so they appear on top of any child views.
 */
class TextStickerView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    interface OnStickerOperationListener {
        fun onStickerAdded(sticker: Sticker)
        fun onStickerClicked(sticker: Sticker)
        fun onStickerDeleted(sticker: Sticker)
        fun onStickerDragFinished(sticker: Sticker)
        fun onStickerDoubleTapped(sticker: Sticker)
        fun onStickerFlipped(sticker: Sticker)
        fun onStickerTouchedDown(sticker: Sticker)
        fun onStickerZoomFinished(sticker: Sticker)
        fun onStickerNotClicked()
    }

    /**
     * The list order is the z-order: the last sticker is drawn on top and is hit first, and
     * touching a sticker moves it to the end.
     */
    private val mStickers = ArrayList<Sticker>()
    private var mIcons: List<BitmapStickerIcon> = emptyList()
    /**
     * The selected sticker, which alone gets the border and icons and is the one the icon events
     * act on.
     */
    private var mHandlingSticker: Sticker? = null
    private var mCurrentIcon: BitmapStickerIcon? = null
    private var mListener: OnStickerOperationListener? = null
    private var mLocked = false
    private var mConstrained = false

    /**
     * NONE, DRAG (one finger down on a sticker), ZOOM (two fingers after a drag started) or ICON
     * (down on an icon of the selected sticker).
     */
    private var mMode = MODE_NONE
    /**
     * The sticker's matrix at the start of the gesture; every move rebuilds from it, so the
     * changes do not build up.
     */
    private val mDownMatrix = Matrix()
    private var mDownX = 0f
    private var mDownY = 0f
    private var mMoved = false
    /**
     * The pivot for scaling and rotation, in view coordinates: always the sticker's mapped centre,
     * never the finger midpoint.
     */
    private var mMidPoint = PointF()
    private var mOldDistance = 0f
    private var mOldRotation = 0f
    /**
     * Sticker and up time of the last plain tap, for spotting a double tap.
     */
    private var mLastTapSticker: Sticker? = null
    private var mLastTapTime = 0L

    /**
     * A finger must move farther than this before a drag begins, which separates taps from drags.
     */
    private val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Icons are drawn with a 14 dp radius and hit within 1.5 times that, 21 dp.
     */
    private val mIconRadius = dp(14f)
    private val mBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dp(1.5f)
    }

    fun setOnStickerOperationListener(listener: OnStickerOperationListener) {
        mListener = listener
    }

    fun setIcons(icons: List<BitmapStickerIcon>) {
        mIcons = icons
        invalidate()
    }

    /** A locked view draws no border or icons and lets touches through. */
    fun setLocked(locked: Boolean) {
        mLocked = locked
        invalidate()
    }

    /** Keeps a dragged sticker's centre inside the view. */
    fun setConstrained(constrained: Boolean) {
        mConstrained = constrained
    }

    fun getCurrentSticker(): Sticker? = mHandlingSticker

    /** Adds the sticker in the middle of the view, shrunk to fit its width, and selects it. */
    fun addSticker(sticker: Sticker) {
        val w = sticker.getWidth().toFloat()
        val h = sticker.getHeight().toFloat()
        // Centres the sticker: in a 1000x1600 view a 200x80 sticker is translated by (400, 760).
        sticker.matrix.setTranslate((width - w) / 2f, (height - h) / 2f)
        // A sticker wider than 90% of the view is shrunk around the view centre, which is also its
        // own centre; 1200 wide in a 1000 view gives scale 0.75.
        if (width > 0 && w > width * 0.9f) {
            val scale = width * 0.9f / w
            sticker.matrix.postScale(scale, scale, width / 2f, height / 2f)
        }
        // setTranslate replaced any earlier flip in the matrix, so the flip bits are cleared to
        // match.
        sticker.flips = 0
        mStickers.add(sticker)
        mHandlingSticker = sticker
        mListener?.onStickerAdded(sticker)
        invalidate()
    }

    internal fun removeCurrentSticker() {
        // Does nothing when no sticker is selected.
        val sticker = mHandlingSticker ?: return
        mStickers.remove(sticker)
        mHandlingSticker = null
        mListener?.onStickerDeleted(sticker)
        invalidate()
    }

    internal fun flipCurrentSticker(horizontally: Boolean) {
        val sticker = mHandlingSticker ?: return
        val cx = sticker.getWidth() / 2f
        val cy = sticker.getHeight() / 2f
        // Scaling around the local centre mirrors the sticker in place along its own axes, even
        // when it is rotated.
        if (horizontally) sticker.matrix.preScale(-1f, 1f, cx, cy) else sticker.matrix.preScale(1f, -1f, cx, cy)
        // xor toggles the bit, so flipping the same way twice clears it again.
        sticker.flips = sticker.flips xor (if (horizontally) 1 else 2)
        mListener?.onStickerFlipped(sticker)
        invalidate()
    }

    /** Scales and rotates around the sticker's centre, following the pointer from the icon. */
    internal fun zoomAndRotateCurrentSticker(event: MotionEvent) {
        val sticker = mHandlingSticker ?: return
        // Uses the pivot, distance, angle and matrix that onTouchDown stored when the icon was
        // pressed; a finger that started 100 px from the centre and is now 150 px away scales by
        // 1.5, and the angle change rotates.
        transform(sticker, distance(mMidPoint.x, mMidPoint.y, event.x, event.y), rotation(mMidPoint.x, mMidPoint.y, event.x, event.y))
    }

    internal fun zoomFinished() {
        mHandlingSticker?.let { mListener?.onStickerZoomFinished(it) }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Stickers are drawn in list order, so later ones cover earlier ones.
        for (sticker in mStickers) sticker.draw(canvas)
        val sticker = mHandlingSticker
        if (sticker == null || mLocked) return
        val p = sticker.getMappedBoundPoints()
        // The four edges follow the mapped corners, so the outline turns and mirrors with the
        // sticker.
        canvas.drawLine(p[0], p[1], p[2], p[3], mBorderPaint)
        canvas.drawLine(p[0], p[1], p[4], p[5], mBorderPaint)
        canvas.drawLine(p[2], p[3], p[6], p[7], mBorderPaint)
        canvas.drawLine(p[4], p[5], p[6], p[7], mBorderPaint)
        for (icon in mIcons) {
            // A flip moves the icon to the mirrored local corner, which lies on its original
            // screen side; RIGHT_TOP (1) with a horizontal flip (1) gives corner 0, index 0.
            val i = cornerIndex(icon, sticker)
            icon.draw(canvas, p[i], p[i + 1], mIconRadius)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets touches on a locked view reach what lies behind it.
        if (mLocked) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return onTouchDown(event)
            MotionEvent.ACTION_POINTER_DOWN -> {
                val sticker = mHandlingSticker
                // A second finger pinches only when the first finger began a drag on a sticker; a
                // down on an icon or on empty space ignores it.
                if (sticker != null && mMode == MODE_DRAG && event.pointerCount >= 2) {
                    mMode = MODE_ZOOM
                    // Marking the gesture as moved keeps its final lift from counting as a tap.
                    mMoved = true
                    mMidPoint = sticker.getMappedCenterPoint()
                    mOldDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1))
                    mOldRotation = rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1))
                    mDownMatrix.set(sticker.matrix)
                }
            }
            MotionEvent.ACTION_MOVE -> onTouchMove(event)
            MotionEvent.ACTION_POINTER_UP -> {
                // Lifting any finger ends the pinch, and the finger that remains does not resume
                // the drag because the mode is NONE.
                if (mMode == MODE_ZOOM) zoomFinished()
                mMode = MODE_NONE
            }
            MotionEvent.ACTION_UP -> onTouchUp(event)
            // A cancel only resets the mode, without calling any listener.
            MotionEvent.ACTION_CANCEL -> mMode = MODE_NONE
        }
        // A down that hits nothing returns false from onTouchDown, so the rest of that gesture
        // never arrives here.
        return true
    }

    private fun onTouchDown(event: MotionEvent): Boolean {
        mDownX = event.x
        mDownY = event.y
        mMoved = false
        val current = mHandlingSticker
        // Icons are looked for only on the selected sticker and before any hit test, so an icon
        // over another sticker wins.
        val icon = if (current != null) findIcon(current, event.x, event.y) else null
        mCurrentIcon = icon
        if (current != null && icon != null) {
            mMode = MODE_ICON
            // Icon mode stores the pinch state measured from the sticker centre to the finger,
            // which zoomAndRotateCurrentSticker needs.
            mMidPoint = current.getMappedCenterPoint()
            mOldDistance = distance(mMidPoint.x, mMidPoint.y, event.x, event.y)
            mOldRotation = rotation(mMidPoint.x, mMidPoint.y, event.x, event.y)
            mDownMatrix.set(current.matrix)
            icon.onActionDown(this, event)
            return true
        }
        // lastOrNull picks the topmost sticker under the finger.
        val sticker = mStickers.lastOrNull { it.contains(event.x, event.y) }
        // A touch on empty space clears the selection.
        mHandlingSticker = sticker
        if (sticker == null) {
            mMode = MODE_NONE
            mListener?.onStickerNotClicked()
            invalidate()
            return false
        }
        mMode = MODE_DRAG
        mDownMatrix.set(sticker.matrix)
        // Moving the sticker to the end of the list brings it to the front for both drawing and
        // hit tests.
        mStickers.remove(sticker)
        mStickers.add(sticker)
        mListener?.onStickerTouchedDown(sticker)
        invalidate()
        return true
    }

    private fun onTouchMove(event: MotionEvent) {
        val sticker = mHandlingSticker ?: return
        // Once the slop is passed the gesture stays moved; with a slop of 24 px, a finger 20 px
        // away has not moved yet.
        if (!mMoved && hypot(event.x - mDownX, event.y - mDownY) > mTouchSlop) mMoved = true
        when (mMode) {
            MODE_DRAG -> if (mMoved) {
                // The full offset from the down point is applied, so the sticker catches up over
                // the slop distance in one step.
                sticker.matrix.set(mDownMatrix)
                sticker.matrix.postTranslate(event.x - mDownX, event.y - mDownY)
                if (mConstrained) {
                    val c = sticker.getMappedCenterPoint()
                    // Only the centre is clamped, so a sticker can still hang half outside; a
                    // centre at x -30 is pushed 30 px right to 0.
                    sticker.matrix.postTranslate(c.x.coerceIn(0f, width.toFloat()) - c.x, c.y.coerceIn(0f, height.toFloat()) - c.y)
                }
                invalidate()
            }
            // Uses pointers 0 and 1 against the distance and angle stored when the pinch began.
            MODE_ZOOM -> if (event.pointerCount >= 2) {
                transform(
                    sticker,
                    distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1)),
                    rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1))
                )
            }
            MODE_ICON -> mCurrentIcon?.onActionMove(this, event)
        }
    }

    private fun onTouchUp(event: MotionEvent) {
        val sticker = mHandlingSticker
        if (mMode == MODE_ICON) {
            // An icon's action, such as delete or flip, runs on lift through its event.
            mCurrentIcon?.onActionUp(this, event)
        } else if (mMode == MODE_DRAG && sticker != null) {
            if (mMoved) {
                mLastTapSticker = null
                mListener?.onStickerDragFinished(sticker)
            } else if (sticker === mLastTapSticker && event.downTime - mLastTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
                mLastTapSticker = null
                mListener?.onStickerDoubleTapped(sticker)
            } else {
                mLastTapSticker = sticker
                // The up time is stored for the next tap to compare against.
                mLastTapTime = event.eventTime
                mListener?.onStickerClicked(sticker)
            }
        }
        // Every lift ends the gesture and forgets the icon that was pressed.
        mMode = MODE_NONE
        mCurrentIcon = null
        invalidate()
    }

    private fun transform(sticker: Sticker, distance: Float, rotation: Float) {
        // Rebuilding from the start matrix makes the result depend only on the current fingers.
        sticker.matrix.set(mDownMatrix)
        // A zero distance would give a zero or undefined scale, so scaling is skipped, but
        // rotation still applies.
        if (mOldDistance > 0f && distance > 0f) {
            // Fingers that go from 200 px to 300 px apart scale by 1.5 around the sticker centre.
            val scale = distance / mOldDistance
            sticker.matrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y)
        }
        sticker.matrix.postRotate(rotation - mOldRotation, mMidPoint.x, mMidPoint.y)
        invalidate()
    }

    private fun findIcon(sticker: Sticker, x: Float, y: Float): BitmapStickerIcon? {
        val p = sticker.getMappedBoundPoints()
        return mIcons.lastOrNull {
            val i = cornerIndex(it, sticker)
            // A touch within 21 dp of the corner hits; when icons overlap, the one later in the
            // list wins.
            hypot(p[i] - x, p[i + 1] - y) <= mIconRadius * 1.5f
        }
    }

    /** Index of the icon's corner in the mapped bound points; a flipped sticker keeps its icons on screen-side corners. */
    private fun cornerIndex(icon: BitmapStickerIcon, sticker: Sticker) = ((icon.position xor sticker.flips) and 3) * 2

    /**
     * Straight-line distance between two points in view pixels.
     */
    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float) = hypot(x2 - x1, y2 - y1)

    /**
     * Degrees with y pointing down, so clockwise is positive, the same direction Matrix.postRotate
     * uses.
     */
    private fun rotation(x1: Float, y1: Float, x2: Float, y2: Float) =
        Math.toDegrees(atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())).toFloat()

    /**
     * Converts dp to pixels for this display.
     */
    private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    companion object {
        // Gesture modes held in mMode; NONE makes move events do nothing.
        private const val MODE_NONE = 0
        private const val MODE_DRAG = 1
        private const val MODE_ZOOM = 2
        private const val MODE_ICON = 3
    }
}
