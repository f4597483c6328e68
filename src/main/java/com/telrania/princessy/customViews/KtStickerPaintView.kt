/*
 * A drawing view that lets the user paint strokes over an image, then keeps only the strokes that
 * fall on the image's opaque pixels. With one finger, onTouchEvent builds the current stroke path.
 * Lifting the finger commits that path to a list of DrawingDetails. onDraw then repaints the
 * committed strokes, the stroke in progress, a brush marker and finally the bitmap. Two fingers go
 * to ScaleGestureListener, which pans and zooms the whole view through its transform properties.
 * Undo and redo move strokes between two lists, and setBitmap sizes the view itself so the image
 * fits the display.
 */
package com.telrania.princessy.customViews

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.telrania.princessy.R
import com.telrania.princessy.utils.ScaleGestureDetector
import com.telrania.princessy.utils.Vector2D

import kotlin.math.max
import kotlin.math.min

class KtStickerPaintView : View {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private var mContext: Context? = null
    /**
     * The stroke being drawn right now; ACTION_UP replaces it with a fresh Path, so a committed
     * stroke is never extended again.
     */
    private lateinit var mPathHair: Path
    /**
     * Scratch path rebuilt on every onDraw; it merges all strokes made outside multi-color mode.
     */
    private lateinit var mPathPrev: Path
    private lateinit var mPaintHair: Paint
    /**
     * Last single-finger touch position, used to place the brush marker; it starts at the display
     * centre.
     */
    private var mX = 0f
    private var mY = 0f
    private lateinit var mPaintBitmap: Paint
    private var mDisplayWidth: Int = 0
    private var mDisplayHeight: Int = 0
    private var mBitmap: Bitmap? = null
    private lateinit var mPaintCircle: Paint
    private lateinit var mPaintOffsetCircle: Paint
    /**
     * Vertical distance between the finger and where ink lands; strokes and the marker ring are
     * drawn this far above the touch point.
     */
    private var offset = 0f
    /**
     * Stroke width in pixels; the marker ring uses half of it, 25, as its radius.
     */
    private val strokeWidth = 50f
    /**
     * Committed strokes in drawing order; undo removes the last entry.
     */
    private val mListDrawingDetails = ArrayList<DrawingDetails>()
    /**
     * Strokes taken off by undo; redo uses this list as a stack.
     */
    private val mListDrawingDetailsUndo = ArrayList<DrawingDetails>()
    private lateinit var mScaleGestureDetector: ScaleGestureDetector

    /**
     * Returns the theme's action bar height in pixels, or 0 when the theme does not resolve
     * actionBarSize.
     */
    private fun getActionBarHeight(): Int {
        val tv = TypedValue()
        return if (mContext!!.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        } else 0
    }

    private fun init(context: Context?) {
        // A software layer lets the DST_ATOP bitmap paint composite against the strokes already
        // drawn into this view's own layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        mContext = context
        val displayMetrics = context!!.resources.displayMetrics
        mDisplayWidth = displayMetrics.widthPixels
        // The usable height leaves out two action bar heights, e.g. 1920 - 2 * 168 = 1584 pixels;
        // setBitmap fits images into this box.
        mDisplayHeight = displayMetrics.heightPixels - getActionBarHeight() * 2

        mX = mDisplayWidth / 2f
        mY = mDisplayHeight / 2f

        mPaintHair = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = brushColor
            style = Paint.Style.STROKE
            strokeWidth = strokeWidth
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            // SCREEN blending lightens whatever lies under the stroke instead of covering it.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
        }

        mPaintBitmap = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // DST_ATOP keeps the bitmap's alpha: strokes survive only where the bitmap is opaque
            // and show over it there, and the bitmap fills in wherever no stroke was drawn.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
        }
        // This is set only after mPaintHair exists, because the brushColor setter writes into that
        // paint.
        brushColor = ContextCompat.getColor(mContext!!, R.color.colorBrown)

        mPaintCircle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 5f
            color = Color.WHITE
        }

        mPaintOffsetCircle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.RED
        }

        mPathHair = Path()
        mScaleGestureDetector = ScaleGestureDetector(ScaleGestureListener())
        mPathPrev = Path()
    }

    public override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            mPathPrev.reset()

            // Plain strokes are merged into one path and drawn in one call with one color. That
            // color comes from the last stroke in the list: the live brushColor if multi-color
            // mode is off and that stroke is plain, otherwise mLastColor. So changing brushColor
            // recolors every plain stroke until multi-color mode freezes them at mLastColor.
            for (drawingDetails in mListDrawingDetails) {
                if (!drawingDetails.isMultiColorMode) mPathPrev.addPath(drawingDetails.path)
                if (!isMultiColorMode && !drawingDetails.isMultiColorMode) mPaintHair.color =
                    brushColor
                else mPaintHair.color = mLastColor
            }
            canvas.drawPath(mPathPrev, mPaintHair)

            // Multi-color strokes are drawn one by one, each in the color it was committed with,
            // over the merged plain strokes.
            for (drawingDetails in mListDrawingDetails) {
                if (drawingDetails.isMultiColorMode) {
                    mPaintHair.color = drawingDetails.color
                    canvas.drawPath(drawingDetails.path, mPaintHair)
                }
            }

            // The loops above changed the paint, so it is reset here; the stroke in progress
            // always shows the current brushColor.
            mPaintHair.strokeWidth = strokeWidth
            mPaintHair.color = brushColor
            canvas.drawPath(mPathHair, mPaintHair)
            if (brushVisibility) {
                // The ring shows the brush size where ink lands, and the red dot marks the actual
                // finger position.
                canvas.drawCircle(mX, mY - offset, strokeWidth / 2, mPaintCircle)
                canvas.drawCircle(mX, mY, 5f, mPaintOffsetCircle)
            }
            if (mBitmap != null) {
                // Drawn last so that its DST_ATOP mode can trim and underlay everything drawn
                // before it.
                canvas.drawBitmap(mBitmap!!, 0f, 0f, mPaintBitmap)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            // Exactly two pointers go to the gesture detector; painting happens only with one
            // pointer while no scale gesture is in progress.
            if (event.pointerCount == 2) {
                mScaleGestureDetector.onTouchEvent(this, event)
            } else if (event.pointerCount == 1) {
                if (!mScaleGestureDetector.isInProgress) {
                    mX = event.x
                    mY = event.y
                    // Any action other than down, move or up returns at once without a redraw.
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            mPathHair.moveTo(event.x, event.y - offset)
                        }
                        MotionEvent.ACTION_MOVE -> mPathHair.lineTo(event.x, event.y - offset)
                        MotionEvent.ACTION_UP -> {
                            val drawingDetails =
                                DrawingDetails(mPathHair, mPaintHair.color, isMultiColorMode)
                            mListDrawingDetails.add(drawingDetails)
                            // A new stroke drops the undone ones, so redo cannot bring them back.
                            mListDrawingDetailsUndo.clear()
                            // A fresh path stops the next stroke from extending or resetting the
                            // committed one.
                            mPathHair = Path()
                        }
                        else -> return true
                    }
                    invalidate()
                }
            }
            // Non-null events are always consumed, so the view keeps receiving the rest of the
            // gesture.
            return true
        }
        return false
    }

    /**
     * Turning the mode on copies brushColor into mLastColor, which holds plain strokes at that
     * color while new strokes carry their own. Example: draw in brown, enable the mode, switch to
     * red; the old strokes stay brown and the new ones are red.
     */
    var isMultiColorMode = false
        set(isMultiColorMode) {
            field = isMultiColorMode
            if (isMultiColorMode) mLastColor = brushColor
            invalidate()
        }

    /**
     * The color is also written straight into the paint, so a stroke committed before the next
     * onDraw uses it.
     */
    var brushColor = 0
        set(brushColor) {
            field = brushColor
            mPaintHair.color = brushColor
            invalidate()
        }

    /**
     * Holds brushColor's starting value, 0, until multi-color mode is first enabled.
     */
    private var mLastColor = brushColor

    var brushVisibility = true
        set(brushVisibility) {
            field = brushVisibility
            invalidate()
        }

    /**
     * Landscape images are scaled to the usable width, portrait ones to the usable height and
     * square ones to the width. Images already inside the box are kept as given. Example: a
     * 4000x3000 image in a 1080-wide box gets ratio 0.27 and becomes 1080x810.
     */
    fun setBitmap(bitmap: Bitmap) {
        try {
            if (bitmap.width > mDisplayWidth || bitmap.height > mDisplayHeight) {
                if (bitmap.width > bitmap.height) {
                    val ratio = mDisplayWidth / bitmap.width.toFloat()
                    mBitmap = Bitmap.createScaledBitmap(
                        bitmap, (bitmap.width * ratio).toInt(), (bitmap.height * ratio).toInt(), false
                    )
                } else if (bitmap.height > bitmap.width) {
                    val ratio = mDisplayHeight / bitmap.height.toFloat()
                    mBitmap = Bitmap.createScaledBitmap(
                        bitmap, (bitmap.width * ratio).toInt(), (bitmap.height * ratio).toInt(), false
                    )
                } else {
                    val ratio = mDisplayWidth / bitmap.width.toFloat()
                    mBitmap = Bitmap.createScaledBitmap(
                        bitmap, (bitmap.width * ratio).toInt(), (bitmap.height * ratio).toInt(), false
                    )
                }
            } else {
                mBitmap = bitmap
            }
            // xOffset holds half the horizontal slack and yOffset half the vertical slack, using
            // integer division.
            val xOffset = (mDisplayWidth - mBitmap!!.width) / 2
            val yOffset = (mDisplayHeight - mBitmap!!.height) / 2
            // Shrink again proportionally if the scaled bitmap still exceeds the display
            if (xOffset < 0 || yOffset < 0) {
                val width = mBitmap!!.width.toFloat()
                val height = mBitmap!!.height.toFloat()
                if (xOffset < 0) {
                    // width + 2 * xOffset is about the display width, and height / ratio equals
                    // height * xOffset / width, so the height shrinks by the same fraction as the
                    // width.
                    val ratio = width / xOffset
                    mBitmap = Bitmap.createScaledBitmap(
                        mBitmap!!, (width - -xOffset * 2).toInt(), (height - -(height / ratio) * 2).toInt(), false
                    )
                } else if (yOffset < 0) {
                    // Example: the display is 1080x900 and the scaled bitmap is 1080x990.
                    // yOffset is -45 and the ratio is 990/-45 = -22. The result is 981x900, so
                    // the aspect ratio is roughly kept.
                    val ratio = height / yOffset
                    mBitmap = Bitmap.createScaledBitmap(
                        mBitmap!!, (width - -(width / ratio) * 2).toInt(), (height - -yOffset * 2).toInt(), false
                    )
                }
            }
            // The view is sized to the bitmap and centered in its parent, so strokes and image
            // share coordinates with the image at the origin.
            val layoutParams = FrameLayout.LayoutParams(mBitmap!!.width, mBitmap!!.height)
            layoutParams.gravity = Gravity.CENTER
            this.layoutParams = layoutParams
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Moves the newest stroke onto the redo stack; does nothing when no strokes exist.
     */
    fun onUndoClick() {
        if (mListDrawingDetails.isNotEmpty()) {
            mListDrawingDetailsUndo.add(mListDrawingDetails.removeAt(mListDrawingDetails.size - 1))
            invalidate()
        }
    }

    /**
     * Restores the most recently undone stroke; does nothing when the redo stack is empty.
     */
    fun onRedoClick() {
        if (mListDrawingDetailsUndo.isNotEmpty()) {
            mListDrawingDetails.add(mListDrawingDetailsUndo.removeAt(mListDrawingDetailsUndo.size - 1))
            invalidate()
        }
    }

    /**
     * One committed stroke: its path, the paint color at commit time, and whether multi-color mode
     * was on, which decides how onDraw colors it.
     */
    data class DrawingDetails(val path: Path, val color: Int, val isMultiColorMode: Boolean)

    /**
     * Turns a two-finger gesture into pan and zoom of the whole view; rotation stays off while
     * isRotateEnabled is false.
     */
    inner class ScaleGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private val mPrevSpanVector = Vector2D()
        private var mPivotX = 0f
        private var mPivotY = 0f
        private var isTranslateEnabled = true
        private var isRotateEnabled = false
        private var isScaleEnabled = true
        private var minimumScale = 0.2f
        private var maximumScale = 3.0f

        override fun onScale(view: View, detector: ScaleGestureDetector): Boolean {
            val transformInfo = TransformInfo().apply {
                deltaScale = if (isScaleEnabled) detector.scaleFactor else 1.0f
                deltaAngle = if (isRotateEnabled) Vector2D.getAngle(mPrevSpanVector, detector.currentSpanVector) else 0F
                // Translation is the focus point's distance from where the gesture began.
                deltaX = if (isTranslateEnabled) detector.focusX - mPivotX else 0F
                deltaY = if (isTranslateEnabled) detector.focusY - mPivotY else 0F
                pivotX = mPivotX
                pivotY = mPivotY
                minimumScale = this@ScaleGestureListener.minimumScale
                maximumScale = this@ScaleGestureListener.maximumScale
            }
            move(view, transformInfo)
            return false
        }

        override fun onScaleBegin(view: View, detector: ScaleGestureDetector): Boolean {
            // The gesture start fixes the pivot and the reference span vector that later onScale
            // calls measure against.
            mPivotX = detector.focusX
            mPivotY = detector.focusY
            mPrevSpanVector.set(detector.currentSpanVector)
            return true
        }

        private fun move(v: View, info: TransformInfo) {
            // The pivot is moved first, with compensation, so the scaling below happens around the
            // gesture focus without the view jumping.
            computeRenderOffset(v, info.pivotX, info.pivotY)
            adjustTranslation(v, info.deltaX, info.deltaY)

            // Assume that scaling still maintains aspect ratio.
            var scale = v.scaleX * info.deltaScale
            // Example: scaleX 2.8 and a factor of 1.2 give 3.36, which is clamped to 3.0.
            scale = max(info.minimumScale, min(info.maximumScale, scale))
            v.scaleX = scale
            v.scaleY = scale
            val rotation = adjustAngle(v.rotation + info.deltaAngle)
            v.rotation = rotation
        }

        /**
         * Plain holder that carries one step's deltas and limits from onScale to move.
         */
        inner class TransformInfo {
            internal var deltaX = 0f
            internal var deltaY = 0f
            internal var deltaScale = 0f
            internal var deltaAngle = 0f
            internal var pivotX = 0f
            internal var pivotY = 0f
            internal var minimumScale = 0f
            internal var maximumScale = 0f
        }

        /**
         * Wraps the angle into -180..180 by one turn, e.g. 190 becomes -170.
         */
        private fun adjustAngle(degrees: Float): Float {
            return when {
                degrees > 180.0f -> degrees - 360.0f
                degrees < -180.0f -> degrees + 360.0f
                else -> degrees
            }
        }

        private fun adjustTranslation(v: View, deltaX: Float, deltaY: Float) {
            // mapVectors applies only the matrix's scale and rotation, not its translation, so the
            // local delta becomes a parent-space offset.
            val deltaVector = floatArrayOf(deltaX, deltaY)
            v.matrix.mapVectors(deltaVector)
            v.translationX = v.translationX + deltaVector[0]
            v.translationY = v.translationY + deltaVector[1]
        }

        private fun computeRenderOffset(view: View, pivotX: Float, pivotY: Float) {
            // Changing a view's pivot shifts where its scaled content appears; this measures that
            // shift at the local origin and cancels it through translation. Example: at scale 2,
            // moving pivotX from 0 to 100 maps the origin 100 pixels left, so translationX grows
            // by 100.
            if (view.pivotX == pivotX && view.pivotY == pivotY) {
                return
            }

            val prevPoint = floatArrayOf(0.0f, 0.0f)
            view.matrix.mapPoints(prevPoint)

            view.pivotX = pivotX
            view.pivotY = pivotY

            val currPoint = floatArrayOf(0.0f, 0.0f)
            view.matrix.mapPoints(currPoint)

            val offsetX = currPoint[0] - prevPoint[0]
            val offsetY = currPoint[1] - prevPoint[1]

            view.translationX = view.translationX - offsetX
            view.translationY = view.translationY - offsetY
        }
    }
}
