// Preview overlay of the erase screen: brush circle above the finger, lasso line, or magic-erase target.
package com.telrania.princessy.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The owner writes the public fields directly and no setter calls invalidate for them, so it must
 * call invalidate itself after moving the finger point or changing the mode.
 */
public class BrushView extends View {

    /** Mode 1: brush (erase/restore), 3: lasso, 2 and 4: magic-erase target. */
    private int mMode = 1;

    /** Finger position, distance the brush is drawn above it, and brush radius, in view pixels. */
    public float centerx;
    public float centery;
    public float offset;
    public float width;
    /**
     * Points are shifted up by offset when they are added, so a later change of offset leaves the
     * points already in the path where they are.
     */
    public final Path lessoLineDrawingPath = new Path();

    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public BrushView(Context context) {
        this(context, null);
    }

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        // Line widths are in dp, so a density of 3 gives a 6 px red outline.
        mPaintStroke.setStrokeWidth(2 * mDensity);
        mPaintStroke.setColor(Color.RED);
        mPaintFill.setStyle(Paint.Style.FILL);
        // The fill is red at alpha 120 of 255, so the image under the brush stays visible.
        mPaintFill.setColor(Color.argb(120, 255, 0, 0));
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /** Starts the lasso line at the brush point (offset above the finger), as the erase path does. */
    public void resetLessoLineDrawingPath(float x, float y) {
        lessoLineDrawingPath.reset();
        lessoLineDrawingPath.moveTo(x, y - offset);
        invalidate();
    }

    public void addLineToLessoLineDrawingPath(float x, float y) {
        lessoLineDrawingPath.lineTo(x, y - offset);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 4 dp dot marks where the finger itself is, apart from the brush point above it.
        float dot = 4 * mDensity;
        switch (mMode) {
            case 1:
                // Mode 1 draws a filled and outlined circle of radius width at the brush point;
                // with centery 500 and offset 100 the circle is centred at y 400.
                canvas.drawCircle(centerx, centery - offset, width, mPaintFill);
                canvas.drawCircle(centerx, centery - offset, width, mPaintStroke);
                canvas.drawCircle(centerx, centery, dot, mPaintStroke);
                break;
            case 3:
                // Mode 3 draws the lasso so far and a filled dot where the next segment will
                // start, that is, at the offset point that the path methods use.
                canvas.drawPath(lessoLineDrawingPath, mPaintStroke);
                canvas.drawCircle(centerx, centery - offset, dot, mPaintFill);
                canvas.drawCircle(centerx, centery, dot, mPaintStroke);
                break;
            case 2:
            case 4:
                // The target is a 16 dp circle with cross arms reaching 1.5 r (24 dp) each way,
                // drawn on the finger itself with no offset.
                float r = 16 * mDensity;
                canvas.drawCircle(centerx, centery, r, mPaintStroke);
                canvas.drawLine(centerx - 1.5f * r, centery, centerx + 1.5f * r, centery, mPaintStroke);
                canvas.drawLine(centerx, centery - 1.5f * r, centerx, centery + 1.5f * r, mPaintStroke);
                break;
            // Any other mode draws nothing over the image.
            default:
                break;
        }
    }
}
