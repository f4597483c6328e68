// A text sticker: styled text over a background drawable, sized to fit the text.
package com.telrania.princessy.textSticker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import kotlin.math.ceil
import kotlin.math.max

class TextSticker(context: Context) : Sticker() {

    private val mMetrics = context.resources.displayMetrics
    /**
     * 8 dp of space on every side between the box edge and the text.
     */
    private val mPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, mMetrics).toInt()
    private val mPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var mText: String? = null
    private var mDrawable: Drawable? = null
    private var mAlignment = Layout.Alignment.ALIGN_CENTER
    private var mTypeface: Typeface = Typeface.DEFAULT
    private var mBold = false
    private var mItalic = false
    /**
     * Stored in sp and turned into pixels only in resizeText.
     */
    private var mTextSize = 24f
    /**
     * The shadow value is turned into a blur radius in dp when the sticker is drawn.
     */
    private var mShadow = 0
    private var mAlpha = 255
    private var mColor = Color.BLACK
    private var mLayout: StaticLayout? = null
    /**
     * The size starts at 1x1 so that the first resizeText centres the new box on that point;
     * 100x40 text shifts the box by (1 - 100) / 2 = -49.5 and (1 - 40) / 2 = -19.5.
     */
    private var mWidth = 1
    private var mHeight = 1

    override fun getWidth() = mWidth

    override fun getHeight() = mHeight

    fun getText(): String? = mText

    fun setText(text: String) {
        mText = text
        resizeText()
    }

    fun setDrawable(drawable: Drawable) {
        mDrawable = drawable
    }

    fun setTextColor(color: Int) {
        // Colour, shadow, alpha and underline do not change the size, so they skip resizeText and
        // are read when the sticker is next drawn.
        mColor = color
    }

    fun setTextAlign(alignment: Layout.Alignment) {
        mAlignment = alignment
        resizeText()
    }

    fun setTypeface(typeface: Typeface) {
        mTypeface = typeface
        resizeText()
    }

    fun setBold() {
        // Toggles rather than sets, so calling it twice restores the previous weight.
        mBold = !mBold
        resizeText()
    }

    /** Toggles italic. */
    fun setStyle() {
        mItalic = !mItalic
        resizeText()
    }

    fun setUnderline() {
        mPaint.isUnderlineText = !mPaint.isUnderlineText
    }

    fun getTextsize(): Float = mTextSize

    /** Text size in sp. */
    fun setTextsize(size: Int) {
        mTextSize = size.toFloat()
        resizeText()
    }

    fun getShadowValue(): Int = mShadow

    fun setShadow(value: Int) {
        mShadow = value
    }

    fun setAlpha(alpha: Int) {
        mAlpha = alpha.coerceIn(0, 255)
    }

    /** Lays the text out again and fits the sticker to it, keeping its centre in place. */
    fun resizeText() {
        val text = mText ?: ""
        // The flags are combined, so bold together with italic gives BOLD_ITALIC (value 3).
        val style = (if (mBold) Typeface.BOLD else 0) or (if (mItalic) Typeface.ITALIC else 0)
        mPaint.typeface = Typeface.create(mTypeface, style)
        // sp becomes pixels with at least 1 px; 24 sp at a scaled density of 2 gives 48 px.
        mPaint.textSize = max(1f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, mMetrics))
        // The width of the widest line, at least 1, so empty text still builds a valid layout.
        val textWidth = max(1, ceil(Layout.getDesiredWidth(text, mPaint)).toInt())
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, mPaint, textWidth)
            .setAlignment(mAlignment)
            .build()
        val width = textWidth + 2 * mPadding
        val height = layout.height + 2 * mPadding
        // preTranslate works in local coordinates before scale, rotation and flips, so the box
        // grows evenly around the same on-screen centre; going from 200 to 240 wide shifts it by
        // -20.
        matrix.preTranslate((mWidth - width) / 2f, (mHeight - height) / 2f)
        mLayout = layout
        mWidth = width
        mHeight = height
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        // Concatenating the matrix lets everything below draw in the sticker's local coordinates.
        canvas.concat(matrix)
        mDrawable?.let {
            // The background covers the whole box, padding included.
            it.setBounds(0, 0, mWidth, mHeight)
            it.draw(canvas)
        }
        mPaint.color = mColor
        // The colour's own alpha is multiplied by the sticker alpha; 255 with an alpha of 128
        // gives 128.
        mPaint.alpha = Color.alpha(mColor) * mAlpha / 255
        if (mShadow > 0) {
            // A shadow value of 4 at density 2 gives an 8 px blur offset by 4 px down and right,
            // in black at the sticker alpha.
            val radius = mShadow * mMetrics.density
            mPaint.setShadowLayer(radius, radius / 2f, radius / 2f, Color.argb(mAlpha, 0, 0, 0))
        } else {
            mPaint.clearShadowLayer()
        }
        // The layout is inset by the padding inside the background box.
        canvas.translate(mPadding.toFloat(), mPadding.toFloat())
        mLayout?.draw(canvas)
        canvas.restore()
    }
}
