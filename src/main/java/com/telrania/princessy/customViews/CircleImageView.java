// ImageView whose content is clipped to the largest circle inside its padding.
package com.telrania.princessy.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CircleImageView extends AppCompatImageView {

    private final Path mClipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // The circle fits the area inside the padding: with w 200, h 100 and 10 px padding all
        // round, cw is 180 and ch 80, so the circle has centre (100, 50) and radius 40.
        float cw = w - left - getPaddingRight();
        float ch = h - top - getPaddingBottom();
        // The path is reset on every size change, and it stays empty when the padding leaves no
        // room.
        mClipPath.reset();
        if (cw > 0 && ch > 0) {
            mClipPath.addCircle(left + cw / 2f, top + ch / 2f, Math.min(cw, ch) / 2f, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An empty path means there is no usable circle, so the image is drawn unclipped rather
        // than clipped to nothing.
        if (mClipPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // Restoring to the saved count removes the clip, so nothing drawn on this canvas after
        // this view is clipped.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
