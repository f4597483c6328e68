// Bitmap sticker: border when selected, alpha, flip, and move/scale/rotate by touch while selected.
package com.telrania.princessy.customViews

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.telrania.princessy.R
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * Gestures change the View's own translation, scale and rotation properties; the bitmap is only
 * redrawn to fit the measured size, so a parent such as a FrameLayout must hold the view.
 */
class NewStickerView : View {

    interface OnClickListener {
        /**
         * Called on every touch down on a selected sticker, before the drag starts.
         */
        fun onClick(view: NewStickerView?)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var mBitmap: Bitmap? = null
    private val mPaintBitmap = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val mPaintBorder = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * A 4 dp margin round the bitmap, where the selection border is drawn.
     */
    private val mPad = 4 * resources.displayMetrics.density
    private val mDst = RectF()
    private var mIsBorderVisible = false
    private var mListener: OnClickListener? = null

    // Gesture state, in the parent's coordinates.
    private var mStartX = 0f
    private var mStartY = 0f
    private var mStartTx = 0f
    private var mStartTy = 0f
    /**
     * Distance and angle between the first two fingers when the pinch began, used as the baseline
     * for scale and rotation.
     */
    private var mStartDist = 0f
    private var mStartAngle = 0f
    private var mStartScale = 1f
    private var mStartRotation = 0f
    private var mIsTwoFinger = false

    init {
        mPaintBorder.style = Paint.Style.STROKE
        mPaintBorder.strokeWidth = 2 * resources.displayMetrics.density
        mPaintBorder.color = ContextCompat.getColor(context, R.color.colorPrimary)
        // These default params centre the view in a FrameLayout at its wrap-content size; params
        // passed by the parent when it adds the view replace them.
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
    }

    val bitmap: Bitmap?
        get() = mBitmap

    val bitmapAlpha: Int
        get() = mPaintBitmap.alpha

    fun setBitmap(bitmap: Bitmap?) {
        // A null bitmap is ignored, and the previous bitmap stays.
        if (bitmap == null) return
        mBitmap = bitmap
        // The measured size depends on the bitmap, so a layout pass is requested as well as a
        // redraw.
        requestLayout()
        invalidate()
    }

    fun setBitmapAlpha(alpha: Int) {
        // Out-of-range values are clamped, so 300 becomes 255 and -5 becomes 0.
        mPaintBitmap.alpha = alpha.coerceIn(0, 255)
        invalidate()
    }

    fun setBorderVisibility(visible: Boolean) {
        mIsBorderVisible = visible
        invalidate()
    }

    fun setListener(listener: OnClickListener?) {
        mListener = listener
    }

    /** Mirrors the bitmap horizontally. */
    fun flipBitmap() {
        val source = mBitmap ?: return
        val matrix = Matrix()
        matrix.preScale(-1f, 1f)
        // Mirroring keeps the width and height, so only a redraw is needed, not a new layout.
        mBitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val b = mBitmap
        // A 300x200 bitmap at density 2 (8 px margin) asks for 316x216, and resolveSize keeps that
        // within what the parent allows.
        val w = (b?.width ?: 0) + 2 * mPad.toInt()
        val h = (b?.height ?: 0) + 2 * mPad.toInt()
        setMeasuredDimension(View.resolveSize(w, widthMeasureSpec), View.resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = mBitmap ?: return
        val availW = width - 2 * mPad
        val availH = height - 2 * mPad
        if (availW <= 0 || availH <= 0) return
        // The bitmap is fitted into the area inside the margin but never enlarged; a 300x200
        // bitmap in a 150x100 area gets scale 0.5 and is drawn 150x100, centred.
        val scale = min(1f, min(availW / b.width, availH / b.height))
        val w = b.width * scale
        val h = b.height * scale
        mDst.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        canvas.drawBitmap(b, null, mDst, mPaintBitmap)
        if (mIsBorderVisible) {
            // The rectangle is inset by half the stroke width, so the whole border line stays
            // inside the view bounds.
            val half = mPaintBorder.strokeWidth / 2
            canvas.drawRect(half, half, width - half, height - half, mPaintBorder)
        }
    }

    /** Maps pointer [index] of [event] to the parent's coordinates. */
    private fun toParent(event: MotionEvent, index: Int): FloatArray {
        val pts = floatArrayOf(event.getX(index), event.getY(index))
        // The view's matrix holds its translation, scale and rotation, so mapping the local touch
        // and adding left and top gives stable parent coordinates; local coordinates would shift
        // as the view moves under the finger and feed back into the drag.
        matrix.mapPoints(pts)
        pts[0] += left.toFloat()
        pts[1] += top.toFloat()
        return pts
    }

    private fun startDrag(event: MotionEvent, index: Int) {
        val p = toParent(event, index)
        mStartX = p[0]
        mStartY = p[1]
        // The current translation is the base that each move adds its finger offset to.
        mStartTx = translationX
        mStartTy = translationY
        mIsTwoFinger = false
    }

    private fun startTwoFinger(event: MotionEvent) {
        val p0 = toParent(event, 0)
        val p1 = toParent(event, 1)
        // The midpoint, distance and angle of the first two fingers become the pinch baseline,
        // together with the current scale, rotation and translation.
        mStartX = (p0[0] + p1[0]) / 2
        mStartY = (p0[1] + p1[1]) / 2
        mStartDist = hypot(p1[0] - p0[0], p1[1] - p0[1])
        mStartAngle = Math.toDegrees(atan2((p1[1] - p0[1]).toDouble(), (p1[0] - p0[0]).toDouble())).toFloat()
        mStartScale = scaleX
        mStartRotation = rotation
        mStartTx = translationX
        mStartTy = translationY
        mIsTwoFinger = true
    }

    // Only a selected (bordered) sticker takes touches; others let them through to what lies below.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false for an unselected or empty sticker lets the gesture reach the views
        // below.
        if (!mIsBorderVisible || mBitmap == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mListener?.onClick(this)
                startDrag(event, 0)
            }
            // A second finger switches to pinch, and any later finger restarts the baseline from
            // pointers 0 and 1.
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount >= 2) startTwoFinger(event)
            // Back to one finger: the drag continues with the finger that stays down.
            MotionEvent.ACTION_POINTER_UP -> if (event.pointerCount == 2) {
                // pointerCount still counts the lifting finger here; the drag restarts from the
                // other finger, which later move events report as index 0, matching the index that
                // the one-finger move branch reads.
                startDrag(event, if (event.actionIndex == 0) 1 else 0)
            }
            MotionEvent.ACTION_MOVE -> {
                if (mIsTwoFinger && event.pointerCount >= 2) {
                    val p0 = toParent(event, 0)
                    val p1 = toParent(event, 1)
                    val dist = hypot(p1[0] - p0[0], p1[1] - p0[1])
                    if (mStartDist > 0f) {
                        // The scale is relative to the start of the pinch and clamped to 0.2..8; a
                        // doubled finger distance from scale 1 gives 2.
                        val s = (mStartScale * dist / mStartDist).coerceIn(0.2f, 8f)
                        scaleX = s
                        scaleY = s
                    }
                    val angle = Math.toDegrees(atan2((p1[1] - p0[1]).toDouble(), (p1[0] - p0[0]).toDouble())).toFloat()
                    // atan2 with y pointing down grows clockwise, which is the same direction as
                    // View rotation, so the sticker turns with the fingers.
                    rotation = mStartRotation + angle - mStartAngle
                    // The translation follows the finger midpoint, so one gesture can pan, scale
                    // and rotate at the same time.
                    translationX = mStartTx + (p0[0] + p1[0]) / 2 - mStartX
                    translationY = mStartTy + (p0[1] + p1[1]) / 2 - mStartY
                } else if (!mIsTwoFinger) {
                    val p = toParent(event, 0)
                    translationX = mStartTx + p[0] - mStartX
                    translationY = mStartTy + p[1] - mStartY
                }
            }
            // Only the pinch flag is cleared; the next touch down takes a new drag baseline
            // anyway.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mIsTwoFinger = false
        }
        return true
    }
}
