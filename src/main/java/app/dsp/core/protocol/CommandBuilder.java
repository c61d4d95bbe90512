/*
 * Turns UI actions into byte frames for the head unit. Every builder ends in frame, which adds the
 * header, type, length and checksum. ORDER commands go through build, which puts the MessageType2
 * code in front of the parameters, and DSP parameters go through dsp, which also adds the
 * MSG_APP_DSP index. SWC and radio preset frames call frame directly. The DRC builders read the
 * other half of the DRC pair from AppState, so that state has to be current before they are
 * called; all other builders depend only on their arguments.
 */
package app.dsp.core.protocol;

import app.dsp.core.protocol.ChannelMap.CommandType;
import app.dsp.core.protocol.ChannelMap.MessageType;
import app.dsp.core.protocol.ChannelMap.MessageType2;

/**
 * Builds the frames the app sends. A frame is
 * {@code 0xAA, 0x55, type code, payload length, payload..., checksum}, where the checksum is the
 * low byte of the sum of type, length and payload. Every value is sent as one byte. Each builder
 * picks the code that, when the head unit echoes the frame as the confirmed state, lands in the
 * branch of MainActivity.onDataReceived that refreshes the sending page. Builders that pages name
 * differently for one command call one another.
 */
public class CommandBuilder {

    /**
     * Fixed sync bytes at offsets 0 and 1; the checksum starts after them.
     */
    static final int HEADER_1 = 0xAA;
    static final int HEADER_2 = 0x55;

    // MSG_APP_DSP indexes, grouped as the MSG_APP_DSP branch of onDataReceived refreshes them.
    // effects page
    static final int DSP_ENABLE = 0;
    static final int DSP_XBASS_FREQ = 4;
    static final int DSP_XBASS_GAIN = 5;
    /** [slope, gain] */
    static final int DSP_DRC = 10;
    static final int DSP_3D = 26;
    // crossover page (XoverFragment)
    static final int DSP_TWEETER_FREQ = 6;
    static final int DSP_TWEETER_GAIN = 7;
    static final int DSP_TWEETER_HPF_FREQ = 8;
    static final int DSP_TWEETER_HPF_SLOPE = 15;
    static final int DSP_TWEETER_HPF_GAIN = 18;
    static final int DSP_LPF_FREQ = 19;
    static final int DSP_LPF_GAIN = 20;
    static final int DSP_SUB_LPF_GAIN = 9;
    static final int DSP_SUB_PHASE = 28;
    static final int DSP_SUB_LPF_FREQ = 29;
    static final int DSP_SUB_LPF_SLOPE = 30;
    // delay page
    static final int DSP_POSITION = 11;
    /** [channel, delay] */
    static final int DSP_DELAY = 12;
    static final int DSP_UNIT = 13;
    static final int DSP_SIZE = 14;
    /** Resets every channel delay to 0. */
    static final int DSP_RESET_DELAYS = 25;
    // volume page
    static final int DSP_SUB_VOLUME = 16;

    /** Kinds of MSG_APP_EQ_USER_40 values. */
    static final int EQ_GAIN = 0;
    static final int EQ_Q = 1;
    static final int EQ_FREQ = 2;
    /** Every band back to gain 18 and Q 5. */
    static final int EQ_RESET = 3;

    /** SWC frame actions: [action, value]. */
    static final int SWC_READ = 1;
    static final int SWC_DOWNLOAD = 2;
    static final int SWC_DELETE = 3;
    static final int SWC_MODE = 4;

    /**
     * One frame of the given type.
     */
    public static byte[] frame(CommandType type, int... payload) {
        // Five bytes beyond the payload: two header bytes, type, length and checksum. For example,
        // build(MSG_SETTING_VOL, 20) gives the payload [0x7F, 20] and the frame AA 55 02 02 7F 14
        // 97, where 2 + 2 + 127 + 20 = 151 = 0x97.
        int[] frame = new int[payload.length + 5];
        frame[0] = HEADER_1;
        frame[1] = HEADER_2;
        frame[2] = type.getCode();
        // Payloads have to stay within 255 bytes, since this length is sent as a single byte.
        frame[3] = payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        // The checksum slot still holds 0 here, and checksum stops before the last slot anyway, so
        // the slot itself is never counted.
        frame[frame.length - 1] = checksum(frame);
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // Each int keeps only its low eight bits, so a value of 256 goes out as 0 and -1 goes
            // out as 0xFF; the checksum was computed over the same low bytes.
            bytes[i] = (byte) frame[i];
        }
        return bytes;
    }

    /**
     * The checksum of a whole frame: the low byte of the sum from the type to the last payload
     * byte.
     */
    static int checksum(int[] frame) {
        int sum = 0;
        // Starts at index 2 to skip the header and stops before the last slot, which holds the
        // checksum, so the same routine also works on a complete received frame.
        for (int i = 2; i < frame.length - 1; i++) {
            // Masking makes a negative payload int count as its unsigned byte, matching what frame
            // transmits.
            sum += frame[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    /**
     * The head unit's DISPLAY frame with every source present:
     * [device type, USB state, SD state, disc state, RGB flags, EQ mode, feature flags, volume max].
     * A state of 2 means present. RGB flags: bit 0 RGB lights, bit 1 dynamic modes. Feature
     * flags: bit 0 tweeter, bit 1 tweeter LPF, bit 2 DRC as a switch only.
     */
    public static byte[] buildDisplay(int deviceType) {
        return frame(CommandType.DISPLAY, deviceType, 2, 2, 2, 3, 1, 3, 40);
    }

    /**
     * An ORDER frame [code, params...]; params may be null.
     */
    public static byte[] build(MessageType2 type, int... params) {
        // A null params array, possible through the varargs call build(type, (int[]) null), is
        // treated like no parameters, so the payload is just the code.
        int count = params == null ? 0 : params.length;
        int[] payload = new int[count + 1];
        payload[0] = type.getCode();
        for (int i = 0; i < count; i++) {
            payload[i + 1] = params[i];
        }
        return frame(CommandType.ORDER, payload);
    }

    /**
     * A setting: MSG_APP_SETTING [MessageType index, value].
     */
    public static byte[] build(int index, int value) {
        // Delegates to the varargs build with MSG_APP_SETTING as the code; the overloads differ by
        // the type of the first parameter, an int index here and a MessageType2 there.
        return build(MessageType2.MSG_APP_SETTING, index, value);
    }

    public static byte[] buildLoudness(int value) {
        // Loudness is setting index 14 of MSG_APP_SETTING rather than a code of its own.
        return build(MessageType.MSG_LOUDNESS_ON_OFF.getCode(), value);
    }

    /**
     * A tablet row: MSG_APP_TABLET [TabletMessage index, value].
     */
    public static byte[] buildTablet(int index, int value) {
        return build(MessageType2.MSG_APP_TABLET, index, value);
    }

    /**
     * Volume or a tone band: MSG_SETTING_VOL, _BASS, _MID or _TRE [value].
     */
    public static byte[] buildVolume(MessageType2 type, int value) {
        return build(type, value);
    }

    public static byte[] buildSubVolume(int value) {
        // Subwoofer volume travels as DSP parameter 16, not as a MSG_SETTING code like the main
        // volume.
        return dsp(DSP_SUB_VOLUME, value);
    }

    /**
     * The app's answer to MSG_APP_VER: version 1.0.
     */
    public static byte[] buildVersion() {
        // The two parameters are major 1 and minor 0, sent in answer to the head unit's
        // MSG_APP_VER request.
        return build(MessageType2.MSG_APP_VERSION, 1, 0);
    }

    // Radio

    /**
     * Tunes to preset channel (0 for M1).
     */
    public static byte[] buildChannel(int channel) {
        // Adds channel to MSG_RADIO_M1's code 0x28, so channels 0..5 give M1..M6 (channel 2 sends
        // 0x2A, MSG_RADIO_M3); the code is the whole payload.
        return frame(CommandType.ORDER, MessageType2.MSG_RADIO_M1.getCode() + channel);
    }

    public static byte[] buildBand(int band) {
        return build(MessageType2.MSG_RADIO_BAND, band);
    }

    // EQ

    /**
     * The EQ preset with index efx in R.array.eq_efx.
     */
    public static byte[] buildEq(int efx) {
        // efx indexes EQ_PRESETS directly, so it has to lie in 0..8; efx 6 sends
        // MSG_SETTING_EQ_USER. The payload is the preset code alone.
        return build(ChannelMap.EQ_PRESETS[efx]);
    }

    /**
     * The gain of one user EQ device channel (already mapped through ChannelMap by the caller).
     */
    public static byte[] buildGainCommand(int channel, int gain) {
        // Every MSG_APP_EQ_USER_40 frame uses the parameter order channel, value, kind; the final
        // kind byte says which value the frame carries.
        return build(MessageType2.MSG_APP_EQ_USER_40, channel, gain, EQ_GAIN);
    }

    public static byte[] buildQCommand(int band, int q) {
        return build(MessageType2.MSG_APP_EQ_USER_40, band, q, EQ_Q);
    }

    /**
     * The frequency of one band as a log2 code, which is also its FrequencyUtils.FREQUENCIES
     * index.
     */
    public static byte[] buildFreqCommand(int band, int freqCode) {
        return build(MessageType2.MSG_APP_EQ_USER_40, band, freqCode, EQ_FREQ);
    }

    public static byte[] buildResetCommand() {
        // Channel and value are sent as 0 placeholders so that the reset frame keeps the
        // three-parameter layout.
        return build(MessageType2.MSG_APP_EQ_USER_40, 0, 0, EQ_RESET);
    }

    // Effects page

    private static byte[] dsp(int index, int... values) {
        // Prepends the DSP index to the values; with no values, as in resetDelaysCommand, the
        // payload is just [0x79, index].
        int[] params = new int[values.length + 1];
        params[0] = index;
        System.arraycopy(values, 0, params, 1, values.length);
        return build(MessageType2.MSG_APP_DSP, params);
    }

    public static byte[] buildDspEnable(int value) {
        return dsp(DSP_ENABLE, value);
    }

    public static byte[] buildXbassFreq(int value) {
        return dsp(DSP_XBASS_FREQ, value);
    }

    public static byte[] buildXbassGain(int value) {
        return dsp(DSP_XBASS_GAIN, value);
    }

    /**
     * Slope and gain travel together; the gain is the stored one.
     */
    public static byte[] buildDrcSlope(int slope) {
        // Reads drc.gain from the AppState singleton, so the frame resends the stored gain
        // unchanged; whatever gain AppState holds at this moment is what the head unit receives.
        return dsp(DSP_DRC, slope, AppState.getInstance().drc.gain);
    }

    /**
     * Slope and gain travel together; the slope is the stored one.
     */
    public static byte[] buildDrcGain(int gain) {
        // Mirrors buildDrcSlope; both produce the same [10, slope, gain] DSP layout.
        return dsp(DSP_DRC, AppState.getInstance().drc.slope, gain);
    }

    public static byte[] buildEffect3d(int value) {
        return dsp(DSP_3D, value);
    }

    // Crossover page (XoverFragment)

    public static byte[] tweeterFreq(int value) {
        return dsp(DSP_TWEETER_FREQ, value);
    }

    public static byte[] tweeterGain(int value) {
        return dsp(DSP_TWEETER_GAIN, value);
    }

    public static byte[] tweeterHpfFreq(int value) {
        return dsp(DSP_TWEETER_HPF_FREQ, value);
    }

    public static byte[] tweeterHpfSlope(int value) {
        return dsp(DSP_TWEETER_HPF_SLOPE, value);
    }

    public static byte[] tweeterHpfGain(int value) {
        return dsp(DSP_TWEETER_HPF_GAIN, value);
    }

    public static byte[] lpfFreq(int value) {
        return dsp(DSP_LPF_FREQ, value);
    }

    public static byte[] lpfGain(int value) {
        return dsp(DSP_LPF_GAIN, value);
    }

    public static byte[] subLpfFreq(int value) {
        return dsp(DSP_SUB_LPF_FREQ, value);
    }

    public static byte[] subLpfSlope(int value) {
        return dsp(DSP_SUB_LPF_SLOPE, value);
    }

    public static byte[] subLpfGain(int value) {
        return dsp(DSP_SUB_LPF_GAIN, value);
    }

    public static byte[] subPhase(int value) {
        return dsp(DSP_SUB_PHASE, value);
    }

    public static byte[] tweeterFrontLeftGain(int value) {
        // Tweeter gains use the dedicated MSG_SETTING_TAUD codes rather than DSP indexes: codes
        // 0x83 and 0x85 for front left and right, 0x84 and 0x86 for rear left and right.
        return build(MessageType2.MSG_SETTING_TAUD_LF, value);
    }

    public static byte[] tweeterFrontRightGain(int value) {
        return build(MessageType2.MSG_SETTING_TAUD_RF, value);
    }

    public static byte[] tweeterRearLeftGain(int value) {
        return build(MessageType2.MSG_SETTING_TAUD_LR, value);
    }

    public static byte[] tweeterRearRightGain(int value) {
        return build(MessageType2.MSG_SETTING_TAUD_RR, value);
    }

    /**
     * A parameter of XoverFragment2: MSG_APP_XOVER [id, value]. Id 0 is the network mode, 1..16
     * group 1, 17..31 group 2 entries 0..14, 32..52 group 3, 53 and 54 group 2 entries 15 and 16.
     */
    public static byte[] buildParam(int id, int value) {
        // Id and value each go out as a single byte, so the ids up to 54 and every value have to
        // fit in 0..255.
        return build(MessageType2.MSG_APP_XOVER, id, value);
    }

    // Delay page

    public static byte[] balanceCommand(int value) {
        return build(MessageType2.MSG_SETTING_BAL, value);
    }

    public static byte[] fadeCommand(int value) {
        return build(MessageType2.MSG_SETTING_FAD, value);
    }

    public static byte[] positionCommand(int value) {
        return dsp(DSP_POSITION, value);
    }

    public static byte[] channelDelayCommand(int channel, int delay) {
        // The channel comes before the delay in the payload: [0x79, 12, channel, delay].
        return dsp(DSP_DELAY, channel, delay);
    }

    public static byte[] unitCommand(int value) {
        return dsp(DSP_UNIT, value);
    }

    public static byte[] sizeCommand(int value) {
        return dsp(DSP_SIZE, value);
    }

    public static byte[] resetDelaysCommand() {
        return dsp(DSP_RESET_DELAYS);
    }

    // RGB page

    public static byte[] buildRgbColor(int color) {
        return build(MessageType2.MSG_SETTING_ONE_LED, color);
    }

    public static byte[] buildRgbMode(int mode) {
        return build(MessageType2.MSG_SYS_RGB, mode);
    }

    // Steering wheel keys: SWC frames, answered as SWC [action, value] (see MainActivity)

    public static byte[] buildSwcRead(int keyCode) {
        // SWC frames carry no MessageType2 code; the payload is [action, keyCode], here [1,
        // keyCode].
        return frame(CommandType.SWC, SWC_READ, keyCode);
    }

    public static byte[] buildSwcDownload() {
        // Download and delete carry only the action byte, so their length field is 1.
        return frame(CommandType.SWC, SWC_DOWNLOAD);
    }

    public static byte[] buildSwcDelete() {
        return frame(CommandType.SWC, SWC_DELETE);
    }

    public static byte[] buildSwcMode(int mode) {
        return frame(CommandType.SWC, SWC_MODE, mode);
    }
}
