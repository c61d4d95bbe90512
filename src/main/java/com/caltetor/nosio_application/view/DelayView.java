/*
 * Maps touches to a point inside a margin of one circle radius on each side, and keeps the point
 * as two rates so it keeps its relative place after a resize. moveTo is the one path that reports
 * a change: it clamps, redraws, then gives the listener the rates followed by the corner
 * distances. distances works those out by scaling the rates to the real cabin size. onDraw uses
 * the same inset as moveTo, so the drawn point sits exactly under the finger.
 */
package com.caltetor.nosio_application.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad with a draggable listening point over a car outline, seen from above with the front at
 * the top. The point is kept as rates (0..1 across and down the pad); a drag, setCenter and
 * setPosition report the new rates, setRate only shows them.
 */
public class DelayView extends View {

    /**
     * Both rates start at 0.5, the middle of the pad.
     */
    private float rateX = 0.5f;
    private float rateY = 0.5f;
    /** The cabin's real width and length in metres. */
    private float widthReal = 1.5f;
    private float heightReal = 1.7f;

    private DelayViewListener listener;
    /**
     * Makes onViewCreated fire only on the first non-zero size; later size changes don't repeat
     * it, and a listener set after that first layout never hears it.
     */
    private boolean created;

    /**
     * Ten density-independent pixels, converted to pixels; it sizes the point and the margin
     * around the pad.
     */
    private final float radius;
    /**
     * The paint, rect and path are reused by every draw rather than made anew each frame.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();

    public DelayView(Context context) {
        this(context, null);
    }

    public DelayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 10 * getResources().getDisplayMetrics().density;
    }

    public void setDelayViewListener(DelayViewListener listener) {
        this.listener = listener;
    }

    public void setWidthReal(float widthReal) {
        this.widthReal = widthReal;
        invalidate();
    }

    public void setHeightReal(float heightReal) {
        this.heightReal = heightReal;
        invalidate();
    }

    /** Places the point without reporting it. */
    public void setRate(float rateX, float rateY) {
        this.rateX = clamp(rateX);
        this.rateY = clamp(rateY);
        invalidate();
    }

    /**
     * This is the middle of the view, not the position of the point.
     */
    public float getCenterX() {
        return getWidth() / 2f;
    }

    public float getCenterY() {
        return getHeight() / 2f;
    }

    /** Moves the point to the view coordinates x, y and reports it. */
    public void setCenter(float x, float y) {
        moveTo(x, y);
    }

    /** Same as setCenter. */
    public void setPosition(float x, float y) {
        moveTo(x, y);
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!created && w > 0 && h > 0) {
            created = true;
            if (listener != null) {
                listener.onViewCreated();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            // A scrolling parent must not take the drag away.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // CANCEL and other actions leave the point where it was; returning true keeps the later
        // moves of the gesture coming to this view.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            moveTo(event.getX(), event.getY());
        }
        return true;
    }

    private void moveTo(float x, float y) {
        // Example: width 220 with radius 10 leaves 200; x 110 gives (110 - 10) / 200 = 0.5, and
        // any x below 10 clamps to 0. The floor of 1 keeps a view narrower than two radii from
        // dividing by zero or by a negative.
        rateX = clamp((x - radius) / Math.max(1f, getWidth() - 2 * radius));
        rateY = clamp((y - radius) / Math.max(1f, getHeight() - 2 * radius));
        invalidate();
        if (listener != null) {
            listener.onRateChanged(rateX, rateY);
            listener.onPointsChanged(distances());
        }
    }

    /** Distances in centimetres from the point to the four corners of the real cabin. */
    private int[] distances() {
        // x runs from the left side and y from the front, so the four results follow the
        // listener's order front-left, front-right, rear-left, rear-right. Example: the default
        // 1.5 by 1.7 m with the point in the middle gives x 0.75, y 0.85 and about 1.134 m to each
        // corner, so 113 for all four.
        float x = rateX * widthReal;
        float y = rateY * heightReal;
        return new int[]{
                Math.round(100 * (float) Math.hypot(x, y)),
                Math.round(100 * (float) Math.hypot(widthReal - x, y)),
                Math.round(100 * (float) Math.hypot(x, heightReal - y)),
                Math.round(100 * (float) Math.hypot(widthReal - x, heightReal - y))};
    }

    private static float clamp(float rate) {
        return Math.max(0f, Math.min(1f, rate));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = radius;
        float top = radius;
        float w = getWidth() - 2 * radius;
        float h = getHeight() - 2 * radius;
        // Nothing is drawn when the view is no larger than the point's diameter.
        if (w <= 0 || h <= 0) {
            return;
        }
        drawCar(canvas, left, top, w, h);

        float px = left + rateX * w;
        float py = top + rateY * h;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0x8042A5F5);
        canvas.drawLine(left, py, left + w, py, paint);
        canvas.drawLine(px, top, px, top + h, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF1E88E5);
        canvas.drawCircle(px, py, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(px, py, radius / 3, paint);
    }

    /** The car body from above, fitted to the pad in the cabin's proportions. */
    private void drawCar(Canvas canvas, float left, float top, float w, float h) {
        // The body takes the full pad height and is 0.8 of the cabin's width-to-length ratio as
        // wide. If that is too wide, the width fills the pad and the height shrinks to keep the
        // shape. Example: a 300 by 400 pad with the defaults gives 400 × 0.882 × 0.8 ≈ 282, which
        // fits.
        float aspect = widthReal / heightReal;
        float bodyH = h;
        float bodyW = bodyH * aspect * 0.8f;
        if (bodyW > w) {
            bodyW = w;
            bodyH = bodyW / aspect / 0.8f;
        }
        float l = left + (w - bodyW) / 2;
        float t = top + (h - bodyH) / 2;
        float r = l + bodyW;
        float b = t + bodyH;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF455A64);
        // The wheels sit just outside the body's left and right edges, their outer ends 14 percent
        // of the body length in from the front and the rear.
        float wheelW = bodyW * 0.08f;
        float wheelH = bodyH * 0.14f;
        for (float wy : new float[]{t + bodyH * 0.14f, b - bodyH * 0.14f - wheelH}) {
            rect.set(l - wheelW, wy, l, wy + wheelH);
            canvas.drawRoundRect(rect, wheelW / 2, wheelW / 2, paint);
            rect.set(r, wy, r + wheelW, wy + wheelH);
            canvas.drawRoundRect(rect, wheelW / 2, wheelW / 2, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        // The outline uses a 2 dp stroke; fill and stroke share the one paint, so style and colour
        // are set again before each part.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF90A4AE);
        rect.set(l, t, r, b);
        canvas.drawRoundRect(rect, bodyW * 0.3f, bodyW * 0.3f, paint);

        // windscreen and rear window
        float inset = bodyW * 0.12f;
        // The reused path is reset first, or the previous frame's windows would be drawn again.
        path.reset();
        path.moveTo(l + inset, t + bodyH * 0.22f);
        path.lineTo(l + inset * 1.6f, t + bodyH * 0.32f);
        path.lineTo(r - inset * 1.6f, t + bodyH * 0.32f);
        path.lineTo(r - inset, t + bodyH * 0.22f);
        path.close();
        path.moveTo(l + inset, b - bodyH * 0.12f);
        path.lineTo(l + inset * 1.6f, b - bodyH * 0.2f);
        path.lineTo(r - inset * 1.6f, b - bodyH * 0.2f);
        path.lineTo(r - inset, b - bodyH * 0.12f);
        path.close();
        canvas.drawPath(path, paint);

        // mirrors
        canvas.drawLine(l, t + bodyH * 0.3f, l - wheelW * 1.5f, t + bodyH * 0.28f, paint);
        canvas.drawLine(r, t + bodyH * 0.3f, r + wheelW * 1.5f, t + bodyH * 0.28f, paint);
    }
}
