/*
 * Declares the events the Bluetooth connection code reports to the screen that uses it: discovery
 * results, each step and outcome of opening the link, and the link closing. Members for raw data,
 * power, status codes and player states follow them.
 */
package com.caltetor.nosio_application.service;

/**
 * Callbacks from BTService. BTService calls them on the main thread: the scan results, the steps
 * of a connection and onReady when an open link closes. The other members are part of the
 * interface that MainActivity implements; BTService does not call them.
 */
public interface BTServiceListener {

    /** Connecting has started. */
    void onConnecting();

    /** Connecting has reached the given percent. */
    void onConnectProgress(int percent);

    /** The RFCOMM link to the head unit is open. */
    void onConnected();

    /** The RFCOMM link could not be opened. */
    void onConnectFailed();

    /** An open link has closed, by disconnect or from the remote end. */
    void onReady();

    /** Discovery found a device with this address. */
    void onScanUpdate(String address);

    /** Discovery ended while the scan was still wanted. */
    void onScanOver();

    void onDataRaw(byte[] data);

    void onIdle();

    void onPairing();

    void onPause();

    void onPowerChanged(boolean on);

    void onStart();

    void onStatusCode(int code);

    void onStopped();

    void onPlayStart();
}
