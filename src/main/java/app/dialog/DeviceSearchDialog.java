/*
 * Builds a deduplicated device list from two sources: the bonded set read in onStart and the
 * ACTION_FOUND broadcasts that arrive while the dialog is started. Two parallel lists, addresses
 * and labels, must stay index-aligned, because the ListView shows labels and a tap looks up
 * addresses by the same position. onStart registers the receiver and starts discovery, and onStop
 * undoes both. The location line follows permissionGranted, which the host may set before or after
 * the view is built.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zcm.zcm_application.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices and those a discovery finds while the dialog is shown. A tap
 * reports the device's address to the listener. When the permissions discovery needs are missing,
 * a line offers the location settings.
 */
public class DeviceSearchDialog extends DialogFragment {

    /**
     * Set by the second constructor, or taken from the host in onCreateView when the no-argument
     * constructor was used.
     */
    private Context context;
    private DeviceSearchListener listener;
    /**
     * Starts as true, so the location line stays hidden until the host reports otherwise.
     */
    private boolean permissionGranted = true;

    private TextView locationView;
    private ArrayAdapter<String> listAdapter;
    /** Addresses in list order, parallel to the adapter's labels. */
    private final List<String> addresses = new ArrayList<String>();
    /**
     * Backs listAdapter directly; each entry is a name line over an address line.
     */
    private final List<String> labels = new ArrayList<String>();
    /**
     * True only between registerReceiver in onStart and unregisterReceiver in onStop. onStart
     * returns early when there is no Bluetooth adapter; the flag then stays false and onStop skips
     * the unregister.
     */
    private boolean receiverRegistered;

    public DeviceSearchDialog() {
    }

    public @SuppressLint("ValidFragment") DeviceSearchDialog(Context context) {
        this.context = context;
    }

    public void setListener(DeviceSearchListener listener) {
        this.listener = listener;
    }

    /**
     * May be called before the view exists; the location line follows the last value given.
     */
    public void setPermissionGranted(boolean granted) {
        this.permissionGranted = granted;
        if (locationView != null) {
            locationView.setVisibility(granted ? View.GONE : View.VISIBLE);
        }
    }

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // The found device arrives as the EXTRA_DEVICE parcelable; an intent without it is
                // ignored.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    addDevice(device);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_device_search, container, false);
        // Removes the title bar from the dialog's window.
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fragments re-created by the platform come through the no-argument constructor, which
        // leaves context null, so the host's context is used instead.
        if (context == null) {
            context = requireContext();
        }
        locationView = (TextView) view.findViewById(R.id.tv_search_location);
        locationView.setVisibility(permissionGranted ? View.GONE : View.VISIBLE);
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLocationRequested();
                }
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.lv_search_devices);
        // Built over labels itself, so any devices added before the view existed appear at once.
        listAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (listener != null) {
                    // position indexes addresses too, because addDevice always appends to both
                    // lists together.
                    listener.onDeviceSelected(addresses.get(position));
                }
            }
        });
        return view;
    }

    /**
     * Fills the list with the paired devices and starts a discovery for the others.
     */
    @Override
    public void onStart() {
        super.onStart();
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        // Paired devices are listed first, before any discovery result arrives.
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                addDevice(device);
            }
        }
        context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        receiverRegistered = true;
        // A discovery already running is not restarted; its results still reach the receiver.
        if (!adapter.isDiscovering()) {
            adapter.startDiscovery();
        }
    }

    @Override
    public void onStop() {
        if (receiverRegistered) {
            // The receiver is unregistered before discovery is cancelled, so no later ACTION_FOUND
            // reaches a stopped dialog.
            context.unregisterReceiver(foundReceiver);
            receiverRegistered = false;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        super.onStop();
    }

    private BluetoothAdapter getAdapter() {
        // A device without Bluetooth yields a null adapter, which both onStart and onStop check.
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Adds a device once; it shows as its name (or "Unknown") over its address.
     */
    private void addDevice(BluetoothDevice device) {
        String address = device.getAddress();
        // The address is the key: a bonded device that discovery also finds, or a device found
        // twice, is listed once.
        if (addresses.contains(address)) {
            return;
        }
        String name = device.getName();
        addresses.add(address);
        labels.add((name == null ? "Unknown" : name) + "\n" + address);
        if (listAdapter != null) {
            // Needed only once the view exists; before that, the adapter is later built over the
            // already-filled labels.
            listAdapter.notifyDataSetChanged();
        }
    }
}
