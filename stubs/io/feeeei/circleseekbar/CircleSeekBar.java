// Stand-in for io.feeeei CircleSeekBar (not served in Maven Central): a ring seek bar, progress clockwise from the top.
package io.feeeei.circleseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telrania.princessy.R;

public class CircleSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onChanged(CircleSeekBar seekbar, int curValue);
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private int maxProcess = 100;
    private int curProcess;
    private OnSeekBarChangeListener listener;

    public CircleSeekBar(Context context) {
        this(context, null);
    }

    public CircleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleSeekBar, defStyleAttr, 0);
        // Only the max and current process come from the attributes here. The ring, reached and
        // pointer colors and widths below are fixed, while the library takes them from its wheel_
        // attributes.
        maxProcess = Math.max(1, a.getInt(R.styleable.CircleSeekBar_wheel_max_process, 100));
        curProcess = clamp(a.getInt(R.styleable.CircleSeekBar_wheel_cur_process, 0));
        a.recycle();
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(Color.LTGRAY);
        reachedPaint.setStyle(Paint.Style.STROKE);
        reachedPaint.setStrokeWidth(4 * density);
        reachedPaint.setStrokeCap(Paint.Cap.ROUND);
        reachedPaint.setColor(Color.parseColor("#FF4081"));
        pointerPaint.setColor(Color.WHITE);
    }

    public void setCurProcess(int curProcess) {
        this.curProcess = clamp(curProcess);
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(maxProcess, value));
    }

    private float pointerRadius() {
        return 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - pointerRadius();
        if (radius <= 0) return;
        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        float sweep = 360f * curProcess / maxProcess;
        canvas.drawArc(ringRect, -90f, sweep, false, reachedPaint);
        double angle = Math.toRadians(sweep - 90f);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                pointerRadius(), pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - pointerRadius();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && Math.hypot(dx, dy) < radius / 2f) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
            // Clockwise angle from 12 o'clock, 0..360.
            double degrees = Math.toDegrees(Math.atan2(dx, -dy));
            if (degrees < 0) degrees += 360;
            int process = clamp((int) Math.round(degrees / 360.0 * maxProcess));
            if (process != curProcess) {
                curProcess = process;
                invalidate();
                if (listener != null) listener.onChanged(this, curProcess);
            }
            return true;
        }
        return action == MotionEvent.ACTION_CANCEL;
    }
}
