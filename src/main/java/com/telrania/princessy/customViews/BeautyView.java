/*
 * Lets the user paint translucent color strokes over an image, erase parts of them, and read back
 * the composited result. Touch input extends one of two Paths, one for color and one for erasing.
 * onDraw paints the color path, clears pixels along the erase path, then draws the bitmap with
 * DST_ATOP, so strokes survive only where the bitmap has alpha and sit on top of it. setBitmap
 * must run first to load the image and size the view. setColor, eraseShader and setNoneShader set
 * the mode flags that onTouchEvent reads, and getFinalBitmap snapshots what onDraw produced.
 */
package com.telrania.princessy.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class BeautyView extends View {

    private Paint mPaintColor;
    private Paint mPaintErase;
    private Path mPathColor;
    private Path mPathErase;
    private Bitmap mBitmapOriginal;
    private Bitmap mBitmap;
    private Paint mPaintBitmap;
    private Context mContext;
    private boolean mIsDrawable;
    private boolean mIsEraseMode;

    public BeautyView(Context context) {
        super(context);
        init(context);
    }

    public BeautyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BeautyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Software rendering gives the view a bitmap-backed layer for the CLEAR and DST_ATOP
        // transfer modes below to act on.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mContext = context;
        mPathColor = new Path();
        mPathErase = new Path();

        // initialize need for color
        mPaintColor = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintColor.setStyle(Paint.Style.STROKE);
        mPaintColor.setStrokeWidth(50);
        mPaintColor.setStrokeCap(Paint.Cap.ROUND);
        mPaintColor.setStrokeJoin(Paint.Join.ROUND);
        // Alpha 100 of 255 makes strokes translucent; setColor reapplies the same alpha because
        // setARGB replaces it.
        mPaintColor.setAlpha(100);

        // initialize need for erasing
        mPaintErase = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintErase.setStyle(Paint.Style.STROKE);
        mPaintErase.setStrokeWidth(50);
        mPaintErase.setStrokeCap(Paint.Cap.ROUND);
        mPaintErase.setStrokeJoin(Paint.Join.ROUND);
        mPaintErase.setColor(Color.TRANSPARENT);
        // CLEAR zeroes every pixel the erase stroke covers, including color strokes drawn before
        // it in onDraw.
        mPaintErase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        //initialize need for combining bitmap and canvas
        mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBitmap.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
    }

    /**
     * Swaps only the displayed bitmap; mBitmapOriginal and the strokes are kept, so getBitmap
     * still returns the image loaded by setBitmap.
     */
    public void changeBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    /**
     * Unlike setColor it resets neither path, so earlier color strokes remain and new touches
     * erase parts of them.
     */
    public void eraseShader() {
        mIsDrawable = true;
        mIsEraseMode = true;
        invalidate();
    }

    public Bitmap getBitmap() {
        return mBitmapOriginal;
    }

    public Bitmap getFinalBitmap() {
        // The drawing cache is enabled only long enough to render the view, strokes included, and
        // take a bitmap from it.
        setDrawingCacheEnabled(true);
        Bitmap bitmapFinal = Bitmap.createBitmap(getDrawingCache());
        setDrawingCacheEnabled(false);
        return bitmapFinal;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: the erase path can only clear color strokes drawn before it, and the
        // DST_ATOP bitmap draw then clips both to the image.
        canvas.drawPath(mPathColor, mPaintColor);
        canvas.drawPath(mPathErase, mPaintErase);
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, 0, 0, mPaintBitmap);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When painting is off, touches are still consumed because true is returned, but no path
        // changes.
        if (mIsDrawable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mIsEraseMode)
                        mPathErase.moveTo(event.getX(), event.getY());
                    else
                        mPathColor.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mIsEraseMode)
                        mPathErase.lineTo(event.getX(), event.getY());
                    else
                        mPathColor.lineTo(event.getX(), event.getY());
                    break;
                // Other actions, such as ACTION_UP, return without redrawing since no path
                // changed.
                default:
                    return true;
            }
            invalidate();
        }
        return true;
    }

    public void setBitmap(String imagePath) {
        // imagePath must decode to an image: decodeFile returns null otherwise, and getWidth would
        // then throw. The view is sized to the bitmap's pixels and centered through FrameLayout
        // params.
        mBitmapOriginal = mBitmap = BitmapFactory.decodeFile(imagePath);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight());
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);
        invalidate();
    }

    public void setColor(int colorResId) {
        mIsDrawable = true;
        mIsEraseMode = false;
        // Starting a new color drops all strokes, erased areas included, so only one color is
        // shown at a time.
        mPathColor.reset();
        mPathErase.reset();
        // Splits the ARGB hex text into channels. This needs all eight digits, which
        // Integer.toHexString gives only when alpha is at least 0x10. Example: 0xFFFF8000 gives
        // ffff8000, so red ff=255, green 80=128, blue 00=0, and alpha is replaced by 100.
        String hex = Integer.toHexString(ContextCompat.getColor(mContext, colorResId));
        String red = hex.substring(2, 4);
        String green = hex.substring(4, 6);
        String blue = hex.substring(6, 8);
        int intRed = Integer.decode("0x" + red);
        int intGreen = Integer.decode("0x" + green);
        int intBlue = Integer.decode("0x" + blue);
        mPaintColor.setARGB(100, intRed, intGreen, intBlue);
        invalidate();
    }

    /**
     * Turns painting off and removes all strokes; the bitmap is left as it is.
     */
    public void setNoneShader() {
        mIsDrawable = false;
        mIsEraseMode = false;
        mPathColor.reset();
        mPathErase.reset();
        invalidate();
    }
}
