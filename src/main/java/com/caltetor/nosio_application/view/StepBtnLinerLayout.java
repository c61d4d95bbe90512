/*
 * Builds its four children in code, then reads the title, item names and maximum from the layout
 * attributes, and shows one index as an item name. The step buttons and the row share one click
 * listener that tells them apart by the clicked view. setValue, setMax and setItemNames change
 * state without telling the listener; only a button step does.
 */
package com.caltetor.nosio_application.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zcm.zcm_application.R;

/**
 * A settings row: a title, the name of the current item and two step buttons. The buttons step
 * the index through 0..max and report each step; a tap elsewhere on the row is reported through
 * onLayoutAction. Item names come from the layout (sbllTitle, sbllItems, sbllMax) or from
 * setItemNames.
 */
public class StepBtnLinerLayout extends LinearLayout {

    /**
     * Hears the user's steps and taps on the row. setValue reports nothing.
     */
    public interface OnValueChangeListener {
        /**
         * A step button moved the index. name is the index's item name (the number itself when
         * the row has no names), names is the whole list.
         */
        void onValueChanged(int index, String name, String[] names, StepBtnLinerLayout sender);

        /** The row itself was tapped. */
        void onLayoutAction(StepBtnLinerLayout sender);
    }

    private final TextView titleView;
    private final TextView valueView;
    private final Button subButton;
    private final Button addButton;

    /**
     * Empty until names are set, so the row shows plain numbers.
     */
    private String[] itemNames = new String[0];
    private int max;
    private int value;
    private OnValueChangeListener listener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The buttons are told apart by identity; any other view reaching this listener is the
            // row itself.
            if (v == subButton) {
                step(-1);
            } else if (v == addButton) {
                step(1);
            } else if (listener != null) {
                listener.onLayoutAction(StepBtnLinerLayout.this);
            }
        }
    };

    public StepBtnLinerLayout(Context context) {
        this(context, null);
    }

    public StepBtnLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Child order is title 0, sub button 1, value 2, add button 3; PagesTest presses the
        // buttons by these indices. The title and the value share the free width equally through
        // weight 1.
        titleView = new TextView(context);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        subButton = new Button(context);
        subButton.setText("<");
        addView(subButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setMaxLines(1);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addButton = new Button(context);
        addButton.setText(">");
        addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StepBtnLinerLayout);
        titleView.setText(a.getString(R.styleable.StepBtnLinerLayout_sbllTitle));
        int itemsId = a.getResourceId(R.styleable.StepBtnLinerLayout_sbllItems, 0);
        if (itemsId != 0) {
            itemNames = getResources().getStringArray(itemsId);
        }
        // With no sbllMax the default is the last name's index; with no names that is -1, which is
        // raised to 0. Example: three names give max 2.
        max = Math.max(0, a.getInt(R.styleable.StepBtnLinerLayout_sbllMax, itemNames.length - 1));
        // The TypedArray must be recycled once it has been read.
        a.recycle();

        subButton.setOnClickListener(clickListener);
        addButton.setOnClickListener(clickListener);
        setOnClickListener(clickListener);
        showValue();
    }

    /**
     * A user step: the index moves by delta, kept within 0..max, is shown and reported (also when
     * it stays on a bound, so a one-item row still reports its tap on a step button).
     */
    private void step(int delta) {
        // Example: with max 2 and value 2, add gives min(2, 3) = 2; the index stays put and the
        // listener still hears 2.
        value = Math.max(0, Math.min(max, value + delta));
        showValue();
        if (listener != null) {
            listener.onValueChanged(value, nameOf(value), itemNames, this);
        }
    }

    private String nameOf(int index) {
        // Indexes without a name, negative ones included, show as the number.
        return (index >= 0 && index < itemNames.length) ? itemNames[index] : String.valueOf(index);
    }

    private void showValue() {
        valueView.setText(nameOf(value));
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /** Shows the index without reporting it. */
    public void setValue(int value) {
        // The value is not clamped: one above max or below 0 shows as its number, and the next
        // step pulls it back into 0..max.
        this.value = value;
        showValue();
    }

    /** The highest index the step buttons reach. */
    public void setMax(int max) {
        // Leaves the value and the names as they are. A later setItemNames overwrites this, so
        // call setMax after it to keep a different maximum.
        this.max = max;
    }

    /** Replaces the item names; the highest index becomes the last name's. */
    public void setItemNames(String[] names) {
        itemNames = names;
        // An empty array makes max 0.
        max = Math.max(0, names.length - 1);
        showValue();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
