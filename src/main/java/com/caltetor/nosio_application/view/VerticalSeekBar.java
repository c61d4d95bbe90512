/*
 * Turns SeekBar upright. Width and height are swapped in measure and in size handling, the canvas
 * is rotated in onDraw, and touches are read on the y axis by this class itself. The wrapped
 * listener passes every event on but marks changes made during its own drag as from the user. This
 * is needed because trackTouch moves the bar through setProgress, which SeekBar reports as not
 * from the user.
 */
package com.caltetor.nosio_application.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the bottom is 0, the top is the maximum. A drag sets the progress and
 * reaches the listener with fromUser true; setProgress from code reports fromUser false.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener userListener;
    /**
     * True from ACTION_DOWN until UP or CANCEL.
     */
    private boolean dragging;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        userListener = listener;
        // Null is passed straight to super; otherwise the wrapper forwards each call to whatever
        // userListener holds at that moment.
        super.setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                userListener.onProgressChanged(seekBar, progress, fromUser || dragging);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userListener.onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar is measured lying down by swapping the specs, then the result is swapped back so
        // the view stands upright.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bar is laid out lying down, as wide as this view is tall.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 about the top-left corner puts the drawing above the view. The translate
        // by -height, in the rotated axes, moves it back down, so the bar's start ends up at the
        // bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Puts the thumb where the rotated bar shows the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so the touch goes on to other views.
        if (!isEnabled()) {
            return false;
        }
        // SeekBar's own touch handling is skipped entirely; the start and stop callbacks go
        // straight to userListener.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                if (userListener != null) {
                    userListener.onStartTrackingTouch(this);
                }
                trackTouch(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL ends the drag without moving the progress to the last y.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    trackTouch(event.getY());
                }
                dragging = false;
                if (userListener != null) {
                    userListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /** The lying bar's left and right padding end up at the bottom and the top. */
    private void trackTouch(float y) {
        // Example: height 300 with left and right padding of 10 leaves 280. y 10 gives (300 - 10 -
        // 10) / 280 = 1, the maximum, and y 290 gives 0. A touch beyond either end clamps to that
        // end.
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        float share = (getHeight() - getPaddingLeft() - y) / available;
        share = Math.max(0f, Math.min(1f, share));
        setProgress(Math.round(share * getMax()));
    }
}
