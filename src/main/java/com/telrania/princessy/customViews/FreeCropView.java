/*
 * Lets the user trace a freehand outline on an image and cut it out with a feathered edge. The
 * image is scaled to fit the screen minus two action bar heights. Rotate and flip rebuild that
 * scaled base, kept in mBitmapTemp, while mBitmap is what gets drawn. One touch gesture draws a
 * closed Path with a magnifier near the finger, then locks tracing until rotate, flip or reset
 * unlocks it. setBlur and onCropClick mask the base with the blurred path, and onCropClick hands
 * the result to the ImageTouchListener. setListener and setOriginalBitmap must be called before
 * touches or edits, since the listener and bitmaps are mostly used without null checks.
 */
package com.telrania.princessy.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.telrania.princessy.utils.BitmapResizer;

public final class FreeCropView extends View {

    private Context mContext;
    private ImageTouchListener mImageTouchListener;
    private Paint mPaintPath;
    private Paint mPaintBitmapTouch;
    private Path mPath;
    private Bitmap mBitmap;
    /**
     * Unrotated source as passed to setOriginalBitmap; every rotation starts from it.
     */
    private Bitmap mBitmapOriginal;
    /**
     * Current scaled, rotated or flipped base without any mask; reset and blurring restart from
     * it.
     */
    private Bitmap mBitmapTemp;
    /**
     * Magnified 200x200 snapshot around the finger, or null when none is shown.
     */
    private Bitmap mBitmapTouch;
    private float mDisplayWidth;
    private float mDisplayHeight;
    /**
     * True after setBlur, when mBitmap holds the masked result and the dashed outline is hidden.
     */
    private boolean mIsBlurring;
    /**
     * Cleared once an outline is closed, so a second gesture cannot replace it until rotate, flip
     * or reset.
     */
    private boolean mIsTouchable = true;
    /**
     * Total rotation in degrees; between calls it is one of 0, 90, 180 or 270.
     */
    private int mRotation;
    private float mBlurRadius = 40.0f;
    private float mXTouch;
    private float mYTouch;

    public FreeCropView(final Context context) {
        super(context);
        init(context);
    }

    public FreeCropView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FreeCropView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Restores the unmasked base before masking, so moving the blur slider again reblurs the
     * original pixels instead of an already feathered result.
     */
    private void blurEdges() {
        mIsBlurring = true;
        mBitmap = mBitmapTemp;
        mBitmap = getBitmap();
        invalidate();
    }

    /**
     * Returns 0 when the theme has no actionBarSize attribute, so the image then gets the full
     * screen height.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (mContext.getTheme().resolveAttribute
                (android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Fills the path with a blurred mask, then draws mBitmap with SRC_IN so its pixels stay only
     * where the mask has alpha, fading out across the blurred edge. Outside the path the result is
     * transparent; its size and config match mBitmap.
     */
    private Bitmap getBitmap() {
        Bitmap bitmapResult = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
        Canvas canvas = new Canvas(bitmapResult);

        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setMaskFilter(new BlurMaskFilter(mBlurRadius, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(mPath, maskPaint);

        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(mBitmap, 0, 0, maskPaint);
        return bitmapResult;
    }

    private void init(Context context) {
        mContext = context;
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        mDisplayWidth = displayMetrics.widthPixels;
        int marginSize = getActionBarHeight();
        // Example: a 1080x1920 screen with a 168 px action bar gives a 1080x1584 area for
        // resizing.
        mDisplayHeight = displayMetrics.heightPixels - marginSize * 2;

        // initialize need for the dashed crop path
        mPaintPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintPath.setColor(Color.WHITE);
        mPaintPath.setStrokeWidth(10.0f);
        mPaintPath.setStyle(Paint.Style.STROKE);
        // Dashes 10 px long with 20 px gaps mark the outline while tracing.
        mPaintPath.setPathEffect(new DashPathEffect(new float[]{10.0f, 20.0f}, 0));
        mPath = new Path();

        //initialize need for touch bitmap
        mPaintBitmapTouch = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private void setBitmap(Bitmap bitmap) {
        // The view is then sized to the scaled bitmap, so touch coordinates map directly onto its
        // pixels.
        mBitmap = new BitmapResizer().resizeBitmap(bitmap, (int) mDisplayWidth, (int) mDisplayHeight);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight());
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);
        // The scaled result becomes the new base that flip, reset and blurring work from.
        mBitmapTemp = mBitmap;
        invalidate();
    }

    public boolean isImageCropped() {
        return !mPath.isEmpty();
    }

    public void onCropClick() {
        // If blurring was applied, the already masked mBitmap is sent; otherwise the mask is built
        // now with the current radius, 40 by default.
        if (!mPath.isEmpty()) {
            if (mImageTouchListener != null)
                mImageTouchListener.onCompleted(mIsBlurring ? mBitmap : getBitmap());
        } else
            mImageTouchListener.showPopUp("Please Crop the Image...");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycles every bitmap held, including the one passed to setOriginalBitmap, so none of
        // them can be drawn afterwards.
        if (mBitmap != null) mBitmap.recycle();
        if (mBitmapOriginal != null) mBitmapOriginal.recycle();
        if (mBitmapTemp != null) mBitmapTemp.recycle();
        if (mBitmapTouch != null) mBitmapTouch.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
            if (!mIsBlurring) {
                canvas.drawPath(mPath, mPaintPath);
            }
        }
        if (mBitmapTouch != null) {
            // Drawn 100 px left of and 300 px above the finger; being 200 px wide, the magnifier
            // is centered horizontally on the touch point.
            canvas.drawBitmap(mBitmapTouch, mXTouch - 100, mYTouch - 300, mPaintBitmapTouch);
        }
    }

    public void onFlipClick() {
        mIsBlurring = false;
        mIsTouchable = true;
        mPath.reset();
        Matrix matrix = new Matrix();
        // Mirrors about the bitmap center: horizontally at 0 or 180 degrees, vertically at 90 or
        // 270, so the mirror axis stays the same relative to the original image.
        matrix.postScale
                (
                        //Horizontal
                        mRotation == 90 || mRotation == 270 ? 1 : -1,
                        //Vertical
                        mRotation == 90 || mRotation == 270 ? -1 : 1,
                        mBitmapTemp.getWidth() / 2,
                        mBitmapTemp.getHeight() / 2
                );
        // Flip builds on mBitmapTemp and so stacks with rotation, but a later rotate restarts from
        // mBitmapOriginal without it.
        mBitmap = mBitmapTemp = Bitmap.createBitmap(mBitmapTemp,
                0, 0, mBitmapTemp.getWidth(), mBitmapTemp.getHeight(), matrix, true);
        invalidate();
    }

    public void onResetClick() {
        mIsBlurring = false;
        mIsTouchable = true;
        mPath.reset();
        // Drops any blur by showing the unmasked base again.
        mBitmap = mBitmapTemp;
        invalidate();
    }

    public void onRotateClick() {
        mIsBlurring = false;
        mIsTouchable = true;
        mPath.reset();
        Matrix matrix = new Matrix();
        // The angle is cumulative and always applied to the original: the fourth call rotates by
        // 360, then the counter wraps to 0.
        mRotation = mRotation + 90;
        matrix.postRotate
                (
                        mRotation,
                        mBitmapOriginal.getWidth() / 2,
                        mBitmapOriginal.getHeight() / 2
                );
        if (mRotation == 360)
            mRotation = 0;
        mBitmap = Bitmap.createBitmap(mBitmapOriginal,
                0, 0, mBitmapOriginal.getWidth(), mBitmapOriginal.getHeight(), matrix, true);
        // setBitmap rescales the rotated image to fit the screen and makes it the new base.
        setBitmap(mBitmap);
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mIsTouchable) {
                    // Each new gesture replaces the previous outline.
                    mPath.reset();
                    mPath.moveTo(event.getX(), event.getY());
                } else
                    mImageTouchListener.showPopUp("Click on Crop Button...");
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsTouchable) {
                    int historySize = event.getHistorySize();
                    // Batched historical points are added first, so fast moves keep every sampled
                    // point in the outline.
                    for (int i = 0; i < historySize; i++) {
                        mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    mPath.lineTo(event.getX(), event.getY());
                    // Cleared first so the magnifier disappears when the finger is within 50 px of
                    // an edge.
                    mBitmapTouch = null;
                    // The bounds keep the 100x100 sample inside the view. Example: a touch at
                    // (120, 400) samples from (70, 350) and is drawn, doubled in size, at (20,
                    // 100).
                    if (event.getX() > 50 && event.getX() < getWidth() - 50 && event.getY() > 50 && event.getY() < getHeight() - 50) {
                        setDrawingCacheEnabled(true);
                        mBitmapTouch = Bitmap.createBitmap(getDrawingCache(), (int) event.getX() - 50, (int) event.getY() - 50, 100, 100);
                        mBitmapTouch = Bitmap.createScaledBitmap(mBitmapTouch, 200, 200, false);
                        setDrawingCacheEnabled(false);
                        mXTouch = event.getX();
                        mYTouch = event.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsTouchable) {
                    mBitmapTouch = null;
                    // Closing joins the last point to the first, so the mask covers a closed
                    // region.
                    mPath.close();
                    mIsTouchable = false;
                    mImageTouchListener.showPopUp("Click on Crop Button...");
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    public void setBlur(int seekBarProgress) {
        // The progress becomes the blur radius, which BlurMaskFilter requires to be greater than
        // zero.
        mBlurRadius = seekBarProgress;
        blurEdges();
    }

    public void setListener(ImageTouchListener listener) {
        mImageTouchListener = listener;
    }

    public void setOriginalBitmap(Bitmap bitmap) {
        mBitmapOriginal = bitmap;
        setBitmap(mBitmapOriginal);
    }

    public interface ImageTouchListener {
        void onCompleted(Bitmap bitmap);

        void showPopUp(String popUpMessage);
    }
}
