// ImageView shown through a matrix: fits on load, pinch zooms and pans from forwarded events, resets.
package com.telrania.princessy.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Every constructor sets matrix scale type, because drawing uses the image matrix that resetZoom
 * and onTouchEvent set only in this mode.
 */
public class EraseImageView extends AppCompatImageView {

    /**
     * Zoom limits are relative to the fitted scale: the image can shrink to half of its fitted
     * size and grow to eight times it.
     */
    private static final float MAX_ZOOM_FACTOR = 8f;
    private static final float MIN_ZOOM_FACTOR = 0.5f;

    private final Matrix mMatrix = new Matrix();
    private final Matrix mStartMatrix = new Matrix();
    /**
     * One scratch array is reused by every getValues call in this class, so no array is allocated
     * per touch event.
     */
    private final float[] mValues = new float[9];
    /**
     * Kept from the last fit so that the pinch limits follow the current image and view size.
     */
    private float mFitScale = 1f;
    /**
     * Pinch baseline set by startZoom; each move rebuilds the matrix from mStartMatrix and these
     * values, so the changes do not accumulate.
     */
    private float mStartDist;
    private float mStartMidX;
    private float mStartMidY;
    private boolean mIsZooming;

    public EraseImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public EraseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public EraseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new drawable is fitted again, and any zoom or pan from the previous image is
        // dropped.
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change of size, such as a rotation of the screen, fits the image again and drops any
        // zoom.
        resetZoom();
    }

    /** Fits the image in the view, centred, and drops any zoom or pan. */
    public void resetZoom() {
        // Called from the super constructor before the fields exist.
        if (mMatrix == null) {
            return;
        }
        Drawable d = getDrawable();
        // The matrix works in the content area inside the padding, which is why getTransForm adds
        // the padding back and the pinch pivot subtracts it.
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        mMatrix.reset();
        // With no drawable or no size yet (before layout), the matrix stays identity and the
        // fitted scale is 1.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            // With a 1000x800 content area and a 2000x1000 image, the scale is min(0.5, 0.8) =
            // 0.5, the image is 1000x500, and the translation (0, 150) centres it.
            mFitScale = Math.min(vw / dw, vh / dh);
            mMatrix.postScale(mFitScale, mFitScale);
            mMatrix.postTranslate((vw - dw * mFitScale) / 2f, (vh - dh * mFitScale) / 2f);
        } else {
            mFitScale = 1f;
        }
        // Clearing the flag makes the next two-finger move start a new baseline from the fitted
        // matrix.
        mIsZooming = false;
        setImageMatrix(mMatrix);
        invalidate();
    }

    /** Screen pixels per bitmap pixel. */
    public float getCurrentZoom() {
        mMatrix.getValues(mValues);
        // Only scale and translation are ever applied to this matrix, so MSCALE_X is the zoom
        // itself.
        float zoom = mValues[Matrix.MSCALE_X];
        Drawable d = getDrawable();
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            if (b != null && b.getWidth() > 0) {
                // The intrinsic width can differ from the bitmap's pixel width; a bitmap of 400 px
                // with intrinsic width 200 at matrix scale 2 gives 2 * 200 / 400 = 1 screen pixel
                // per bitmap pixel.
                zoom = zoom * d.getIntrinsicWidth() / b.getWidth();
            }
        }
        return zoom;
    }

    /** Where the bitmap's top-left corner lies in this view. */
    public PointF getTransForm() {
        mMatrix.getValues(mValues);
        // The matrix translation is measured from the content area, so the padding is added to
        // give view coordinates.
        return new PointF(mValues[Matrix.MTRANS_X] + getPaddingLeft(), mValues[Matrix.MTRANS_Y] + getPaddingTop());
    }

    /**
     * Only pointers 0 and 1 are used, so every caller first checks that at least two pointers are
     * down.
     */
    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void startZoom(MotionEvent event) {
        mStartMatrix.set(mMatrix);
        mStartDist = distance(event);
        mStartMidX = (event.getX(0) + event.getX(1)) / 2f;
        mStartMidY = (event.getY(0) + event.getY(1)) / 2f;
        mIsZooming = true;
    }

    // Two fingers zoom around their midpoint and pan with it.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Single-finger moves change nothing here; true is always returned, so the view keeps
        // getting the rest of each gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsZooming = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    startZoom(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of three or more fingers also stops the zoom; the next move then
                // takes a new baseline from the two fingers that remain at index 0 and 1.
                mIsZooming = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    break;
                }
                // The first move after a new baseline only records it, so the image does not jump
                // when the fingers change.
                if (!mIsZooming) {
                    startZoom(event);
                    break;
                }
                float dist = distance(event);
                // When the two fingers touch the same point, the ratio is undefined, so that move
                // is skipped.
                if (mStartDist <= 0f || dist <= 0f) {
                    break;
                }
                mStartMatrix.getValues(mValues);
                float startScale = mValues[Matrix.MSCALE_X];
                float scale = dist / mStartDist;
                // The target scale is clamped to the limits; with a fitted scale of 0.5, a start
                // scale of 1 and fingers five times wider apart, the target of 5 is cut to 4, so
                // the scale factor becomes 4 / 1 = 4.
                float target = Math.max(mFitScale * MIN_ZOOM_FACTOR,
                        Math.min(mFitScale * MAX_ZOOM_FACTOR, startScale * scale));
                scale = target / startScale;
                float midX = (event.getX(0) + event.getX(1)) / 2f;
                float midY = (event.getY(0) + event.getY(1)) / 2f;
                mMatrix.set(mStartMatrix);
                // Scaling pivots on the starting midpoint in content coordinates, which keeps the
                // image point under the fingers fixed; the translation then pans by how far the
                // midpoint has moved.
                mMatrix.postScale(scale, scale, mStartMidX - getPaddingLeft(), mStartMidY - getPaddingTop());
                mMatrix.postTranslate(midX - mStartMidX, midY - mStartMidY);
                setImageMatrix(mMatrix);
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }
}
