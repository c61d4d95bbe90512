/*
 * Exercises StepBtnLinerLayout and DelayAdjuster on their own, without AppHarness, built on the
 * application context. The hold-to-repeat timing runs on the main looper, whose clock Robolectric
 * moves only when idleFor is called.
 */
package com.caltetor.nosio_application.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.control.DelayAdjuster;

/**
 * The step row and the hold-to-repeat adjuster.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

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
        // Child 1 steps down and child 3 steps up, as the clicks below show.
        View sub = row.getChildAt(1);
        View add = row.getChildAt(3);

        row.setValue(1);
        // setValue moves to index 1 without notifying the listener; only clicks report.
        assertTrue(reported.isEmpty());

        add.performClick();
        add.performClick();
        sub.performClick();
        sub.performClick();
        sub.performClick();
        // Clicks report even at a bound: the second add at index 2 reports 2:high again, and the
        // third sub at 0 reports 0:off again, so the index stays within 0..2.
        assertEquals(List.of("2:high", "2:high", "1:low", "0:off", "0:off"), reported);
        assertFalse(rowTapped[0]);

        // A click on the row itself calls onLayoutAction, not onValueChanged.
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
        // start(0) steps up once at once, from 1 to 2, before any time passes.
        assertEquals(List.of(2), values);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two held seconds repeat the step to 3 and then 4, and nothing more is reported once max
        // 4 is reached.
        assertEquals(List.of(2, 3, 4), values);

        adjuster.stop();
        // start(1) steps down once at once, from 4 to 3; stopping straight away means no repeats
        // come in the next two seconds.
        adjuster.start(1);
        adjuster.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(2, 3, 4, 3), values);
    }
}
