/*
 * Plays a paired classic Bluetooth DSP head unit under Robolectric by arming the shared RFCOMM
 * socket and running one daemon thread that polls every 5 ms. That thread answers discoveries,
 * sends the DISPLAY frame on connect, echoes each complete frame it receives and flushes queued
 * frames.
 */
package com.caltetor.nosio_application.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.dsp.core.protocol.CommandBuilder;

/**
 * STAND-IN for the real car head unit / DSP amplifier that the app remote-controls over classic
 * Bluetooth (RFCOMM, Serial Port Profile). There is no such device under Robolectric, so this
 * class plays it, together with the part of the phone's Bluetooth stack that sees it:
 * <ul>
 * <li>it is a paired device (ShadowBluetoothAdapter bonded devices) with an address and a name;</li>
 * <li>while the phone runs a discovery it is found (ACTION_FOUND, then ACTION_DISCOVERY_FINISHED),
 * unless it is set out of range;</li>
 * <li>it sits on the far end of the RFCOMM socket that BTService opens: Robolectric's
 * ShadowBluetoothDevice hands one shared socket to createRfcommSocketToServiceRecord, and this
 * stand-in takes that socket's pipes (ShadowBluetoothSocket.getOutputStreamSink, what the app
 * writes; getInputStreamFeeder, what the app reads);</li>
 * <li>it answers a connection with the DISPLAY frame for its device type
 * (CommandBuilder.buildDisplay), echoes every complete frame it receives unchanged as the confirmed
 * new state, records what it received, and sends frames of its own with send;</li>
 * <li>it can refuse connections (the socket's connect throws).</li>
 * </ul>
 * One background thread ("head unit") does all its socket reads and writes, so the pipes always
 * see a live thread at this end. After the app closes a link, a fresh socket is armed for the next
 * connection.
 */
public class HeadUnitStub {

    public static final String DEFAULT_ADDRESS = "00:1A:7D:DA:71:13";
    public static final String DEFAULT_NAME = "DSP Head Unit";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile int deviceType;
    private volatile boolean announce = true;
    private volatile boolean refuse;
    private volatile boolean inRange = true;

    /** The socket armed for the current or next connection. */
    private volatile BluetoothSocket socket;
    private volatile boolean linked;
    private volatile boolean running;
    private volatile boolean discoveryAnswerPending;
    private Thread thread;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ConcurrentLinkedQueue<byte[]> outbox = new ConcurrentLinkedQueue<byte[]>();
    private final List<byte[]> received = new ArrayList<byte[]>();

    public HeadUnitStub(Context context, int deviceType) {
        this(context, DEFAULT_ADDRESS, DEFAULT_NAME, deviceType);
    }

    public HeadUnitStub(Context context, String address, String name, int deviceType) {
        this.context = context;
        this.deviceType = deviceType;
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /**
     * Pairs the device with the phone, arms the socket and starts the head unit's thread.
     */
    public HeadUnitStub install() {
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        arm();
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "head unit");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /**
     * Switches the head unit off: its thread ends, and with it the app's open link.
     */
    public void release() {
        running = false;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public String getAddress() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The device type announced in the DISPLAY frame of the next connection. */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * False makes the head unit silent on connect: the link opens but no DISPLAY frame comes.
     */
    public void setAnnounce(boolean announce) {
        this.announce = announce;
    }

    /** Sends the DISPLAY frame for the current device type now. */
    public void announce() {
        send(CommandBuilder.buildDisplay(deviceType));
    }

    /**
     * True makes the socket's connect throw ("Connection refused") until set back to false.
     */
    public synchronized void setRefuse(boolean refuse) {
        this.refuse = refuse;
        if (!linked) {
            arm();
        }
    }

    /** False keeps the device out of discovery results (it stays paired). */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** True while the app holds an open link to the head unit. */
    public boolean isLinked() {
        return linked;
    }

    /**
     * Queues a frame for the app; it goes out on the head unit's thread within a few ms, while a
     * link is open.
     */
    public void send(byte[] frame) {
        outbox.add(frame.clone());
    }

    /** Every complete frame received from the app so far, in order. */
    public List<byte[]> getReceived() {
        synchronized (received) {
            return new ArrayList<byte[]>(received);
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    /**
     * Makes a fresh far end for the next connection; ShadowBluetoothDevice hands this same socket
     * to the app's createRfcommSocketToServiceRecord.
     */
    private synchronized void arm() {
        try {
            ShadowBluetoothDevice.reset();
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            if (refuse) {
                // A closed socket makes connect throw the set exception.
                ShadowBluetoothSocket shadow = shadowOf(s);
                shadow.setConnectException(new IOException("Connection refused"));
                s.close();
            }
            pending.reset();
            outbox.clear();
            socket = s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void loop() {
        while (running) {
            pollDiscovery();
            try {
                pollLink();
            } catch (IOException e) {
                // The app's reader has gone: the link is over.
                dropLink();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * A discovery the phone started is answered once on the main thread.
     */
    private void pollDiscovery() {
        if (!adapter.isDiscovering() || discoveryAnswerPending) {
            return;
        }
        discoveryAnswerPending = true;
        // A real Android discovery keeps scanning for some seconds, can report many devices and
        // finishes by itself. Here it reports this one device at most, then is cancelled at once
        // and ACTION_DISCOVERY_FINISHED is broadcast by hand.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter.isDiscovering()) {
                    if (inRange) {
                        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                        found.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
                        context.sendBroadcast(found);
                    }
                    adapter.cancelDiscovery();
                    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                }
                discoveryAnswerPending = false;
            }
        });
    }

    private void pollLink() throws IOException {
        BluetoothSocket s = socket;
        if (!linked) {
            if (s.isConnected()) {
                linked = true;
                if (announce) {
                    write(s, CommandBuilder.buildDisplay(deviceType));
                }
            }
            return;
        }
        if (!s.isConnected()) {
            dropLink();
            return;
        }
        byte[] frame;
        while ((frame = outbox.poll()) != null) {
            write(s, frame);
        }
        PipedInputStream sink = shadowOf(s).getOutputStreamSink();
        int n = sink.available();
        if (n > 0) {
            byte[] buf = new byte[n];
            int r = sink.read(buf, 0, n);
            pending.write(buf, 0, r);
            takeFrames(s);
        }
    }

    /**
     * Splits what arrived into frames [header, header, type, length, payload..., checksum], records
     * each complete one and echoes it unchanged. An incomplete tail waits for more bytes.
     */
    private void takeFrames(BluetoothSocket s) throws IOException {
        byte[] all = pending.toByteArray();
        int pos = 0;
        while (all.length - pos >= 4) {
            int len = 5 + (all[pos + 3] & 0xFF);
            if (all.length - pos < len) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(all, pos, pos + len);
            synchronized (received) {
                received.add(frame);
            }
            write(s, frame);
            pos += len;
        }
        pending.reset();
        pending.write(all, pos, all.length - pos);
    }

    private void write(BluetoothSocket s, byte[] data) throws IOException {
        PipedOutputStream feeder = shadowOf(s).getInputStreamFeeder();
        feeder.write(data);
        feeder.flush();
    }

    /**
     * The link is over; the next connection finds a fresh socket by the time isLinked is false.
     */
    private void dropLink() {
        arm();
        linked = false;
    }
}
