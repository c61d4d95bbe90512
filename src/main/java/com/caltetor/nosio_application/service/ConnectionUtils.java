/*
 * Holds one process-wide flag that only classes in the service package can set and any code can
 * read.
 */
package com.caltetor.nosio_application.service;

/**
 * The one connection-state helper: true while BTService holds an open link to the head unit.
 */
public class ConnectionUtils {

    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    private static volatile boolean connected;

    private ConnectionUtils() {
    }

    public static boolean isConnected() {
        return connected;
    }

    static void setConnected(boolean value) {
        connected = value;
    }
}
