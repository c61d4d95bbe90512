package com.caltetor.nosio_application.view;

/**
 * Hears the DelayView: drags of its point and the end of its first layout.
 */
public interface DelayViewListener {
    /**
     * The point's distances, in centimetres of the real cabin, to the front-left, front-right,
     * rear-left and rear-right corners.
     */
    void onPointsChanged(int[] points);

    /** The point moved to rateX, rateY (0..1 each, left to right and top to bottom). */
    void onRateChanged(float rateX, float rateY);

    /** The view has its size; setRate now places the point on screen. */
    void onViewCreated();
}
