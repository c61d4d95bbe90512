package app.dialog;

/**
 * Choices made in DeviceSearchDialog.
 */
public interface DeviceSearchListener {

    /** A device was tapped; its Bluetooth address. */
    void onDeviceSelected(String deviceAddress);

    /** The user asked for the location settings, which discovery needs. */
    void onLocationRequested();
}
