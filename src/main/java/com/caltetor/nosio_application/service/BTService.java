/*
 * Owns the app's Bluetooth lifecycle: discovery, the RFCOMM connection, the receive loop and the
 * outgoing parameter table. Clients bind, set a BTServiceListener, then call startScan,
 * connectDevice and disconnect. Every listener call is queued on the main looper and is dropped if
 * no listener is set when it runs. Each connectDevice call starts one worker that connects and
 * then reads. The output stream, the table fields and write share the service's monitor, while
 * socket and connected are volatile for cross-thread reads. BluetoothController is given the
 * service on connect and loses it on close.
 */
package com.caltetor.nosio_application.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.dsp.core.config.EqPresets;
import app.dsp.core.config.ProtocolIds;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.ChannelMap.CommandType;
import app.dsp.core.protocol.ChannelMap.MessageType2;
import app.dsp.core.protocol.CommandBuilder;
import app.dsp.core.util.AppLog;

/**
 * Bound service that holds the Bluetooth link to the head unit. It runs classic discovery, opens
 * an RFCOMM socket (Serial Port Profile) to the chosen address on a worker thread, and then reads
 * that socket on the same thread, handing every chunk to BluetoothController, which writes back
 * through write(). All listener calls are posted to the main thread.
 *
 * The service also keeps the DSP parameter table (setParam and friends). Values set before a
 * connection are kept and sent once the link is open; values set while connected are sent at
 * once.
 */
public class BTService extends Service {

    private static final String TAG = "BTService";

    /** Serial Port Profile UUID, the RFCOMM service the head unit offers. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Kinds of parameter-table entry. Each entry travels as an ORDER frame with the code
     * MSG_DEFAULT, which no page acts on: [MSG_DEFAULT, kind, id high, id low, value high,
     * value low].
     */
    public static final int TABLE_PARAM = 0;
    public static final int TABLE_MUTE = 1;
    public static final int TABLE_CONFIG = 2;
    public static final int TABLE_EQ = 3;
    public static final int TABLE_SAMPLE_RATE = 4;

    /**
     * Returned by onBind. A LocalBinder works only for clients in the same process, which call
     * getService on it.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked inside post and in the receiver; setting it to null silences all later callbacks.
     */
    private BTServiceListener callback;
    private BluetoothAdapter adapter;

    /**
     * The socket of the current or latest attempt. disconnect closes it from any thread, and the
     * worker clears it only while it still holds the worker's own socket.
     */
    private volatile BluetoothSocket socket;
    /** True while the link is open: from a successful connect until the read loop ends. */
    private volatile boolean connected;
    /**
     * Guarded by this. It is null whenever there is no open link, which makes write return false.
     */
    private OutputStream outputStream;
    /**
     * The latest worker; disconnect interrupts only this one.
     */
    private Thread linkThread;

    /**
     * True between startScan and stopScan (or the end of that discovery); found devices and the
     * end of the discovery are reported only then.
     */
    private boolean scanning;
    /**
     * Lets startScan register the receiver only once, and lets onDestroy unregister only what was
     * registered. Unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    /**
     * Insertion-ordered, so sendTable replays entries in the order their ids were first set. A
     * repeated id keeps its first position and its latest value.
     */
    private final Map<Integer, Integer> params = new LinkedHashMap<Integer, Integer>();
    private final Map<Integer, Boolean> mutes = new LinkedHashMap<Integer, Boolean>();
    /**
     * Only the latest setConfig call is kept, as {address, value}.
     */
    private int[] config;
    /**
     * A private copy, so later changes to the caller's array do not reach it.
     */
    private int[] eqTable;
    /**
     * Null until setSampleRate is called; sendTable skips it while null.
     */
    private Integer sampleRate;

    public class LocalBinder extends Binder {
        public BTService getService() {
            return BTService.this;
        }
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts after stopScan, or while no listener is set, are ignored; the receiver
            // stays registered until onDestroy.
            if (!scanning || callback == null) {
                return;
            }
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    callback.onScanUpdate(device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // Cleared before the callback, so a listener that calls startScan from onScanOver
                // turns scanning back on.
                scanning = false;
                callback.onScanOver();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once; every discovery and connection call uses this adapter.
        adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // disconnect only closes the socket. The worker finishes its own clean-up, and posts
        // onReady, after this method returns.
        stopScan();
        if (receiverRegistered) {
            unregisterReceiver(scanReceiver);
            receiverRegistered = false;
        }
        disconnect();
        super.onDestroy();
    }

    public void setCallback(BTServiceListener callback) {
        // Also works as the switch for posted callbacks: while it is null, queued events are
        // thrown away when they run.
        this.callback = callback;
    }

    /**
     * Starts classic discovery. Each device found is reported with onScanUpdate; the end of the
     * discovery with onScanOver, unless stopScan came first.
     */
    public void startScan() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(scanReceiver, filter);
            receiverRegistered = true;
        }
        // Set before discovery starts, so devices found early in this discovery are already
        // reported.
        scanning = true;
        if (adapter.isDiscovering()) {
            // A running discovery is cancelled first, so startDiscovery begins a fresh one.
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }

    public void stopScan() {
        // Clearing the flag alone stops the reports, even if the cancel below is skipped or late.
        scanning = false;
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * Opens the RFCOMM link to the address on a worker thread: onConnecting, onConnectProgress,
     * then onConnected or onConnectFailed. Once connected the same thread reads the socket until
     * the link closes, and then reports onReady.
     */
    public void connectDevice(final String address) {
        AppLog.log(TAG, "connectDevice: " + address);
        // callback is checked only when the runnable runs, so the event is lost if no listener is
        // set by then.
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnecting();
            }
        });
        // Each call makes a new thread and replaces linkThread, so disconnect reaches only the
        // latest worker.
        linkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLink(address);
            }
        }, "BTService-link");
        linkThread.start();
    }

    private void runLink(String address) {
        BluetoothSocket s = null;
        InputStream in;
        try {
            // Discovery slows a connection down, so it is ended first.
            adapter.cancelDiscovery();
            progress(10);
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // The RFCOMM socket variant that needs the devices paired, or pairs them during
            // connect.
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Published before connect, so disconnect can close it and end a blocking connect.
            socket = s;
            progress(30);
            // Blocks until it connects or fails. A close from disconnect makes it throw
            // IOException, which lands in the catch below.
            s.connect();
            progress(80);
            in = s.getInputStream();
            // Assigned under the monitor, so write sees either no stream or a ready one.
            synchronized (this) {
                outputStream = s.getOutputStream();
            }
        } catch (IOException e) {
            AppLog.log(TAG, "connect failed: " + e.getMessage());
            closeQuietly(s);
            // Clears the field only if no newer attempt has replaced it.
            if (socket == s) {
                socket = null;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectFailed();
                }
            });
            return;
        }
        // connected turns true only after both streams exist and before sendTable, which needs it
        // because sendEntry checks it.
        connected = true;
        ConnectionUtils.setConnected(true);
        // From here on the controller writes back through this service's write.
        BluetoothController.getInstance().setService(this);
        progress(100);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnected();
            }
        });
        // Reads at most 1024 bytes at a time. A stream read can split or join frames, and the
        // controller gets the byte count, not the buffer length.
        byte[] buf = new byte[1024];
        try {
            // Sent before the read loop starts, so no received data is handled until the whole
            // stored table has gone out.
            sendTable();
            int n;
            // read returns -1 at end of stream, which ends the loop normally; reads of 0 bytes are
            // skipped.
            while ((n = in.read(buf)) >= 0) {
                if (n > 0) {
                    BluetoothController.getInstance().onBytes(buf, n);
                }
            }
        } catch (IOException e) {
            AppLog.log(TAG, "link read ended: " + e.getMessage());
        } finally {
            // The link is closed: by disconnect, or the remote end went away.
            closeLink(s);
        }
    }

    private void closeLink(BluetoothSocket s) {
        closeQuietly(s);
        // Only the worker whose socket is still current resets the shared state, so an older
        // worker that closes leaves a newer link alone.
        if (socket == s) {
            socket = null;
            synchronized (this) {
                outputStream = null;
            }
            connected = false;
            ConnectionUtils.setConnected(false);
            BluetoothController.getInstance().setService(null);
        }
        // Posted even when the state was not reset, so every finished worker reports once.
        post(new Runnable() {
            @Override
            public void run() {
                callback.onReady();
            }
        });
    }

    /**
     * Writes raw bytes to the open link. Returns false when there is none or the write fails.
     */
    public synchronized boolean write(byte[] data) {
        if (outputStream == null) {
            return false;
        }
        try {
            // A write to a closed socket throws IOException and returns false; the link is torn
            // down by the reader thread.
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            AppLog.log(TAG, "write failed: " + e.getMessage());
            return false;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Closes the link or the connection attempt. The worker thread then reports onReady (or
     * onConnectFailed while still connecting).
     */
    public void disconnect() {
        // Local copies, because the worker may clear the fields at the same moment.
        BluetoothSocket s = socket;
        Thread t = linkThread;
        // Closing the socket makes a blocked connect or read throw, which sends the worker to its
        // failure path or to closeLink.
        closeQuietly(s);
        if (t != null) {
            // A blocked read ends when the socket closes; the interrupt also wakes stream
            // implementations that do not watch the socket.
            t.interrupt();
        }
    }

    // ---- DSP parameter table ----

    public void setParam(int id, int value) {
        // The map is updated under the monitor and the frame is sent outside it; write takes the
        // monitor again on its own.
        synchronized (this) {
            params.put(id, value);
        }
        // While disconnected this only records the value, and sendTable sends it on the next
        // connect.
        sendEntry(TABLE_PARAM, id, value);
    }

    public void setChannelMute(int channel, boolean mute) {
        synchronized (this) {
            mutes.put(channel, mute);
        }
        // The mute state travels as value 1 or 0.
        sendEntry(TABLE_MUTE, channel, mute ? 1 : 0);
    }

    public void setConfig(int address, int value) {
        synchronized (this) {
            // Replaces any earlier pair, so only the latest config is replayed.
            config = new int[]{address, value};
        }
        sendEntry(TABLE_CONFIG, address, value);
    }

    public void setEqTable(int[] table) {
        synchronized (this) {
            // The copy is kept, but the frames below are sent from the caller's array.
            eqTable = table.clone();
        }
        for (int i = 0; i < table.length; i++) {
            // One frame per entry, with the index as id, so a table of 10 entries sends 10 frames.
            sendEntry(TABLE_EQ, i, table[i]);
        }
    }

    public void setSampleRate(int rate) {
        synchronized (this) {
            // Boxed, so null still marks a rate that was never set.
            sampleRate = rate;
        }
        sendEntry(TABLE_SAMPLE_RATE, 0, rate);
    }

    /**
     * Returns the value set for the id, or 0 when none was set.
     */
    public synchronized int getValue(int id) {
        // Reads only params; mutes, config, EQ and sample rate are not visible through it.
        Integer v = params.get(id);
        return v == null ? 0 : v;
    }

    /**
     * Returns the other channel whose routing (ProtocolIds.routerIds) matches the channel's, or -1
     * when none does. An unset (0) routing matches nothing.
     */
    public int findLinkedChannel(int channel) {
        // channel must be a valid index into ProtocolIds.routerIds.
        int own = getValue(ProtocolIds.routerIds[channel]);
        if (own == 0) {
            return -1;
        }
        // Scans from channel 0 and returns the first match. With channels 2 and 5 both routed to
        // 3, asking for 5 gives 2.
        for (int i = 0; i < EqPresets.channelCount; i++) {
            if (i != channel && getValue(ProtocolIds.routerIds[i]) == own) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the whole table; called once on the worker thread when the link opens.
     */
    private void sendTable() {
        // Entries are copied under the monitor and sent after it is released, so the monitor is
        // not held across the whole send; write still takes it for each frame.
        List<int[]> entries = new ArrayList<int[]>();
        synchronized (this) {
            // Order on the wire: config, sample rate, EQ, params, then mutes.
            if (config != null) {
                entries.add(new int[]{TABLE_CONFIG, config[0], config[1]});
            }
            if (sampleRate != null) {
                entries.add(new int[]{TABLE_SAMPLE_RATE, 0, sampleRate});
            }
            if (eqTable != null) {
                for (int i = 0; i < eqTable.length; i++) {
                    entries.add(new int[]{TABLE_EQ, i, eqTable[i]});
                }
            }
            for (Map.Entry<Integer, Integer> e : params.entrySet()) {
                entries.add(new int[]{TABLE_PARAM, e.getKey(), e.getValue()});
            }
            for (Map.Entry<Integer, Boolean> e : mutes.entrySet()) {
                entries.add(new int[]{TABLE_MUTE, e.getKey(), e.getValue() ? 1 : 0});
            }
        }
        for (int[] entry : entries) {
            sendEntry(entry[0], entry[1], entry[2]);
        }
    }

    /**
     * One table entry as a frame; nothing is sent while there is no link.
     */
    private void sendEntry(int kind, int id, int value) {
        // Not an error: while disconnected the stored table is the record, and sendTable delivers
        // it later.
        if (!isConnected()) {
            return;
        }
        // id and value are cut to 16 bits, high byte first. For example, id 0x0123 and value 300
        // go out as 0x01, 0x23, 0x01, 0x2C. A negative value keeps only its low 16 bits.
        write(CommandBuilder.frame(CommandType.ORDER, MessageType2.MSG_DEFAULT.getCode(), kind,
                (id >> 8) & 0xFF, id & 0xFF, (value >> 8) & 0xFF, value & 0xFF));
    }

    private void progress(final int percent) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectProgress(percent);
            }
        });
    }

    /**
     * Runs r on the main thread when a listener is set.
     */
    private void post(final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // callback is read when the runnable runs on the main thread, not when it is
                // posted, so a listener set or cleared in between decides the outcome.
                if (callback != null) {
                    r.run();
                }
            }
        });
    }

    /**
     * Accepts null, so failure paths can call it before any socket exists.
     */
    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
            AppLog.log(TAG, "close failed: " + e.getMessage());
        }
    }
}
