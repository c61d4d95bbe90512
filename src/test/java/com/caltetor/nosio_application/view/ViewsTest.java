package com.caltetor.nosio_application.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.control.DelayAdjuster;
import pro.usura.usuraknob.KnobView;

/**
 * The step row, the hold-to-repeat adjuster, the chart's touch mapping and the knob's drag.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void layout(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void stepRowStepsWithinItsBoundsAndReportsOnlyUserSteps() {
        StepBtnLinerLayout row = new StepBtnLinerLayout(context);
        row.setItemNames(new String[]{"off", "low", "high"});
        final List<String> reported = new ArrayList<>();
        final boolean[] rowTapped = {false};
        row.setOnValueChangeListener(new StepBtnLinerLayout.OnValueChangeListener() {
            @Override
            public void onValueChanged(int index, String name, String[] names, StepBtnLinerLayout sender) {
                reported.add(index + ":" + name);
            }

            @Override
            public void onLayoutAction(StepBtnLinerLayout sender) {
                rowTapped[0] = true;
            }
        });
        View sub = row.getChildAt(1);
        View add = row.getChildAt(3);

        row.setValue(1);
        assertTrue(reported.isEmpty());

        add.performClick();
        add.performClick();
        sub.performClick();
        sub.performClick();
        sub.performClick();
        assertEquals(List.of("2:high", "2:high", "1:low", "0:off", "0:off"), reported);
        assertFalse(rowTapped[0]);

        row.performClick();
        assertTrue(rowTapped[0]);
    }

    @Test
    public void adjusterRepeatsWhileHeldAndClamps() {
        DelayAdjuster adjuster = new DelayAdjuster();
        final List<Integer> values = new ArrayList<>();
        adjuster.setListener(values::add);
        adjuster.setMin(0);
        adjuster.setMax(4);
        adjuster.setValue(1);

        adjuster.start(0);
        assertEquals(List.of(2), values);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(2, 3, 4), values);

        adjuster.stop();
        adjuster.start(1);
        adjuster.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(2, 3, 4, 3), values);
    }

    @Test
    public void chartMapsATouchPointToValuesInsideItsAxisBounds() {
        LineChart chart = new LineChart(context, null);
        chart.getXAxis().setAxisMinimum(0);
        chart.getXAxis().setAxisMaximum(39);
        chart.getAxisLeft().setAxisMinimum(0);
        chart.getAxisLeft().setAxisMaximum(37);
        layout(chart, 800, 400);

        MPPointD middle = chart.getValuesByTouchPoint(400, 200, YAxis.AxisDependency.LEFT);
        assertEquals(19.5, middle.x, 0.01);
        assertTrue(middle.y > 0 && middle.y < 37);

        MPPointD rightTop = chart.getValuesByTouchPoint(799, 1, YAxis.AxisDependency.LEFT);
        MPPointD leftBottom = chart.getValuesByTouchPoint(1, 399, YAxis.AxisDependency.LEFT);
        assertTrue(rightTop.x > middle.x && rightTop.y > middle.y);
        assertTrue(leftBottom.x < middle.x && leftBottom.y < middle.y);
    }

    @Test
    public void knobDragReportsAnAngleBetweenItsMinAndMax() {
        KnobView knob = new KnobView(context, null);
        layout(knob, 200, 200);
        final List<Float> angles = new ArrayList<>();
        knob.setListener(angles::add);

        touch(knob, MotionEvent.ACTION_DOWN, 100, 0);
        touch(knob, MotionEvent.ACTION_MOVE, 200, 100);
        touch(knob, MotionEvent.ACTION_MOVE, 60, 199);

        // The sweep is centred on the top; the bottom-left gap holds the knob at its minimum.
        float min = knob.getMinAngle();
        float mid = (min + knob.getMaxAngle()) / 2;
        assertArrayEquals(new float[]{mid, mid + 90, min}, toArray(angles), 0.5f);
    }

    private static float[] toArray(List<Float> list) {
        float[] a = new float[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }
}
