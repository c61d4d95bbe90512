/*
 * Draws a rounded track over the whole view and, when there is progress, a second rounded bar from
 * the left edge over the same track. Both bars have a corner radius of half the height, so their
 * ends are round.
 */
package com.caltetor.nosio_application.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat horizontal bar: the track, and over it the share progress/max filled from the left.
 */
public class ProgressBarView extends View {

    private int max = 100;
    private int progress;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ProgressBarView(Context context) {
        this(context, null);
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float round = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(0xFF37474F);
        canvas.drawRoundRect(rect, round, round, paint);
        // Nothing is filled when max or progress is 0 or less, and the share is capped at 1.
        // Example: progress 30 of max 120 fills a quarter of the width.
        if (max > 0 && progress > 0) {
            float share = Math.min(1f, (float) progress / max);
            rect.set(0, 0, w * share, h);
            paint.setColor(0xFF1E88E5);
            canvas.drawRoundRect(rect, round, round, paint);
        }
    }
}
