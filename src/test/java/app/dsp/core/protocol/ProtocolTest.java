/*
 * Plain JUnit tests of the protocol layer that run through the shared BluetoothController and
 * AppState singletons. Frames made by CommandBuilder are pushed into BluetoothController.onBytes
 * as if read from the link, and a data listener set in each test records what the parser hands on.
 * rangeOf rebuilds the code ranges from MessageType2 bounds, so every code can be checked against
 * its name. tearDown removes the listener so one test's lambda never hears the next test's frames.
 */
package app.dsp.core.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dsp.core.protocol.ChannelMap.CommandType;
import app.dsp.core.protocol.ChannelMap.MessageType2;

/**
 * Frames, the code ranges MainActivity.onDataReceived sorts by, and the receive path.
 */
public class ProtocolTest {

    /**
     * JUnit makes a fresh instance for each test, so the list starts empty; it holds one entry per
     * frame the listener received.
     */
    private final List<int[]> received = new ArrayList<>();

    @After
    public void tearDown() {
        BluetoothController.getInstance().setDataListener(null);
    }

    private static void feed(byte[] bytes) {
        BluetoothController.getInstance().onBytes(bytes, bytes.length);
    }

    private static boolean between(int code, MessageType2 first, MessageType2 last) {
        return code >= first.getCode() && code <= last.getCode();
    }

    /**
     * The one range of onDataReceived and the players that holds code, or "none".
     */
    private static String rangeOf(int code) {
        // Every range that holds the code is collected, not just the first, so the assert below
        // catches two ranges that overlap.
        List<String> ranges = new ArrayList<>();
        if (between(code, MessageType2.MSG_SYS_IDLE, MessageType2.MSG_SYS_UI_AUDIO)) {
            ranges.add("sys");
        }
        if (between(code, MessageType2.MSG_RADIO_M1, MessageType2.MSG_RCSP_RADIO_TP)) {
            ranges.add("radio");
        }
        // The EQ range is OFF..USER plus BASS and COUNTRY, each taken on its own.
        if (between(code, MessageType2.MSG_SETTING_EQ_OFF, MessageType2.MSG_SETTING_EQ_USER)
                || code == MessageType2.MSG_SETTING_EQ_BASS.getCode()
                || code == MessageType2.MSG_SETTING_EQ_COUNTRY.getCode()) {
            ranges.add("eq");
        }
        if (between(code, MessageType2.MSG_MUSIC_0, MessageType2.MSG_MUSIC_ID3_ALBUM)
                || between(code, MessageType2.MSG_MUSIC_ID3_FILE_NAME_JL, MessageType2.MSG_MUSIC_ID3_ALBUM_JL)) {
            ranges.add("music");
        }
        if (between(code, MessageType2.MSG_DAB_BAND, MessageType2.MSG_DAB_CURR_ID)) {
            ranges.add("dab");
        }
        assertTrue(ranges.size() <= 1);
        return ranges.isEmpty() ? "none" : ranges.get(0);
    }

    @Test
    public void builtFrameParsesBackToTypeAndPayload() {
        // The listener checks, inside the callback, that the type it is given matches byte 2 of
        // the raw data.
        BluetoothController.getInstance().setDataListener((type, rawData) -> {
            assertEquals(CommandType.fromCode(rawData[2]), type);
            received.add(rawData);
        });
        byte[] frame = CommandBuilder.buildGainCommand(5, 20);
        byte[] corrupt = CommandBuilder.buildRgbColor(3);
        corrupt[corrupt.length - 1]++;
        // Noise, a frame with a wrong checksum, then a good frame split over two chunks.
        feed(new byte[]{0x01, 0x02});
        feed(corrupt);
        // The split at byte 3 cuts the good frame just before its length byte, so the controller
        // must keep the first three bytes until the rest arrives.
        feed(Arrays.copyOfRange(frame, 0, 3));
        feed(Arrays.copyOfRange(frame, 3, frame.length));

        // Only the good frame comes through; the noise and the broken frame yield nothing. Its
        // bytes are [2] type, [3] payload length 4, then the gain code, band 5, value 20 and kind
        // 0.
        assertEquals(1, received.size());
        int[] raw = received.get(0);
        assertEquals(CommandType.ORDER.getCode(), raw[2]);
        assertEquals(4, raw[3]);
        assertArrayEquals(new int[]{MessageType2.MSG_APP_EQ_USER_40.getCode(), 5, 20, 0},
                Arrays.copyOfRange(raw, 4, 8));
    }

    @Test
    public void eachRangeHoldsItsCodesOnly() {
        for (MessageType2 type : MessageType2.values()) {
            // A code shared by two constants can map back to only one of them, so this round trip
            // fails on duplicate codes.
            assertEquals(type, MessageType2.fromCode(type.getCode()));
            String name = type.name();
            // The expected range comes from the name prefix. MSG_BT_ names belong with music, and
            // any other prefix must fall in no range.
            String expected = "none";
            if (name.startsWith("MSG_SYS_")) {
                expected = "sys";
            } else if (name.startsWith("MSG_RADIO_") || name.startsWith("MSG_RCSP_RADIO_")) {
                expected = "radio";
            } else if (name.startsWith("MSG_SETTING_EQ_")) {
                expected = "eq";
            } else if (name.startsWith("MSG_MUSIC_") || name.startsWith("MSG_BT_")) {
                expected = "music";
            } else if (name.startsWith("MSG_DAB_")) {
                expected = "dab";
            }
            assertEquals(name, expected, rangeOf(type.getCode()));
        }
        // Presets 0..6 of R.array.eq_efx fill the preset range in order.
        for (int i = 0; i < 7; i++) {
            assertEquals(MessageType2.MSG_SETTING_EQ_OFF.getCode() + i, ChannelMap.EQ_PRESETS[i].getCode());
        }
        // A DISPLAY payload starts with the device type, which must not read as a version request.
        for (int deviceType : new int[]{1, 2, 4, 8, 12, 13, 18, 19, 160, 164, 169}) {
            assertNotEquals(deviceType, MessageType2.MSG_APP_VER.getCode());
        }
    }

    @Test
    public void channelMapsHaveTheirInverses() {
        // channelMapAlt is read with the same index bound, so it must be at least as long as
        // channelMap. Each table must map back to its own index through its own inverse.
        for (int band = 0; band < ChannelMap.channelMap.length; band++) {
            assertEquals(band, ChannelMap.mapChannel(ChannelMap.channelMap[band]));
            assertEquals(band, ChannelMap.mapChannelAlt(ChannelMap.channelMapAlt[band]));
        }
    }

    @Test
    public void incomingFrameUpdatesAppStateBeforeListener() {
        // The listener takes a snapshot of AppState inside the callback, so the values prove the
        // state was updated before the listener ran. Each snapshot holds the device type, the main
        // volume and delays[2].
        BluetoothController.getInstance().setDataListener((type, rawData) -> received.add(new int[]{
                AppState.getInstance().getDeviceType(), AppState.getInstance().mainVolume,
                AppState.getPlayerState().delays[2]}));
        feed(CommandBuilder.buildDisplay(164));
        feed(CommandBuilder.buildVolume(MessageType2.MSG_SETTING_VOL, 23));
        feed(CommandBuilder.channelDelayCommand(2, 150));

        // Entry i belongs to the i-th frame fed: display 164, then volume 23, then a delay of 150
        // on channel 2.
        assertEquals(164, received.get(0)[0]);
        assertEquals(23, received.get(1)[1]);
        assertEquals(150, received.get(2)[2]);
    }
}
