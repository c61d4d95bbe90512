/*
 * Sets up a TextView as a one-line marquee that repeats forever and selects itself, so it scrolls
 * without needing focus.
 */
package com.caltetor.nosio_application.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line text that scrolls across (marquee) when it is too long to fit.
 */
public class ScrollTextView extends TextView {

    public ScrollTextView(Context context) {
        this(context, null);
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 makes the marquee repeat without end.
        setMarqueeRepeatLimit(-1);
        // A marquee runs only while the view is selected or focused.
        setSelected(true);
    }
}
