/*
 * Stand-in for the usura knob library's KnobView (pro.usura.usuraknob, not served here): a round
 * knob that turns a drag into an angle between its min and max angle and reports it. Written from
 * KnobFragment's use, not from the library.
 */
package pro.usura.usuraknob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A rotary knob. Its angles run clockwise over a sweep of maxAngle - minAngle that is centred on
 * the top, leaving the gap at the bottom; minAngle sits at the sweep's start. A drag turns the
 * knob to the finger's direction from the centre, held within minAngle..maxAngle.
 */
public class KnobView extends View {

    private float minAngle = 0f;
    private float maxAngle = 270f;
    private float currentAngle;
    private AngleListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public KnobView(Context context) {
        this(context, null);
    }

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(AngleListener listener) {
        this.listener = listener;
    }

    public float getMinAngle() {
        return minAngle;
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    /** Turns the knob without reporting it. */
    public void setCurrentAngle(float angle) {
        currentAngle = Math.max(minAngle, Math.min(maxAngle, angle));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            float angle = angleAt(event.getX(), event.getY());
            if (angle != currentAngle) {
                currentAngle = angle;
                invalidate();
                if (listener != null) {
                    listener.onAngleChanged(currentAngle);
                }
            }
        }
        return true;
    }

    /**
     * The knob angle pointing at x, y. A point in the bottom gap takes the nearer end of the
     * sweep.
     */
    private float angleAt(float x, float y) {
        float sweep = maxAngle - minAngle;
        // clockwise from the top, -180..180
        double fromTop = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        float angle = (float) (fromTop + sweep / 2) + minAngle;
        if (angle < minAngle || angle > maxAngle) {
            // degrees past each end, measured round through the gap
            float pastMax = (angle - maxAngle + 360) % 360;
            float beforeMin = (minAngle - angle + 360) % 360;
            return pastMax < beforeMin ? maxAngle : minAngle;
        }
        return angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        float stroke = r * 0.08f;
        float sweep = maxAngle - minAngle;
        // Canvas angles run clockwise from three o'clock; the top is -90.
        float startAngle = -90 - sweep / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        rect.set(cx - r + stroke, cy - r + stroke, cx + r - stroke, cy + r - stroke);
        paint.setColor(0xFF37474F);
        canvas.drawArc(rect, startAngle, sweep, false, paint);
        paint.setColor(0xFF1E88E5);
        canvas.drawArc(rect, startAngle, currentAngle - minAngle, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF263238);
        float inner = r * 0.75f;
        canvas.drawCircle(cx, cy, inner, paint);

        double a = Math.toRadians(startAngle + currentAngle - minAngle);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        canvas.drawLine(cx + (float) Math.cos(a) * inner * 0.6f, cy + (float) Math.sin(a) * inner * 0.6f,
                cx + (float) Math.cos(a) * inner * 0.9f, cy + (float) Math.sin(a) * inner * 0.9f, paint);
    }
}
