/*
 * Parses the head unit's byte stream and dispatches its messages. onBytes joins leftover bytes
 * with each new read, scans for the two header bytes, and cuts out frames whose length byte and
 * checksum match. receive routes each frame by command type to a handler that writes the decoded
 * values into AppState, then passes the frame unchanged to the data listener. Sending is a thin
 * pass-through to whichever BTService is currently set.
 */
package app.dsp.core.protocol;

import com.caltetor.nosio_application.service.BTService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.dsp.core.protocol.AppState.PlayerState;
import app.dsp.core.protocol.AppState.TunerStatus;
import app.dsp.core.protocol.ChannelMap.CommandType;
import app.dsp.core.protocol.ChannelMap.MessageType2;
import app.dsp.core.protocol.event.DataReceiveListener;

/**
 * The link to the head unit. Sends frames through the connected BTService, and takes every chunk
 * its reader thread reads: it assembles frames, drops those with a wrong checksum (resyncing on
 * the next header), stores each frame's values in AppState and then calls the listener.
 */
public class BluetoothController {

    private static final BluetoothController instance = new BluetoothController();

    /**
     * Volatile so that a change made on one thread is seen by send on another. send copies it to a
     * local once, so a clear between the null check and the write cannot become a call on null.
     */
    private volatile BTService service;
    private DataReceiveListener dataListener;
    /** Bytes read but not yet part of a whole frame. */
    private byte[] pending = new byte[0];

    public static BluetoothController getInstance() {
        return instance;
    }

    /**
     * BTService hands itself over when connected and null when the link closes.
     */
    public void setService(BTService service) {
        this.service = service;
    }

    public void setDataListener(DataReceiveListener listener) {
        dataListener = listener;
    }

    /**
     * Writes a frame to the head unit; does nothing while not connected.
     */
    public void send(byte[] frame) {
        BTService connected = service;
        if (connected != null) {
            connected.write(frame);
        }
    }

    /**
     * Sends the EQ preset stored in AppState.efxMode.
     */
    public static void sendEfxMode() {
        // Builds the frame from whatever efxMode holds now, so the preset must be stored before
        // this is called.
        instance.send(CommandBuilder.buildEq(AppState.getInstance().efxMode));
    }

    /**
     * Takes the first len bytes of buf as the next bytes from the head unit.
     */
    public void onBytes(byte[] buf, int len) {
        // Carried-over bytes go first, so a frame split across two reads is joined; only the first
        // len bytes of buf count.
        byte[] data = Arrays.copyOf(pending, pending.length + len);
        System.arraycopy(buf, 0, data, pending.length, len);
        int start = 0;
        // The shortest frame is two header bytes, type, length 0 and checksum.
        while (data.length - start >= 5) {
            // Not at a header: move on one byte and look again, which drops any garbage between
            // frames.
            if ((data[start] & 0xFF) != CommandBuilder.HEADER_1
                    || (data[start + 1] & 0xFF) != CommandBuilder.HEADER_2) {
                start++;
                continue;
            }
            // Byte 3 is the payload length, and the frame adds header, type, length and checksum.
            // So length 3 gives an 8-byte frame, with the payload at 4..6 and the checksum at 7.
            int size = (data[start + 3] & 0xFF) + 5;
            if (data.length - start < size) {
                // The frame is not complete yet; it is kept from start until more bytes arrive.
                break;
            }
            int[] frame = new int[size];
            for (int i = 0; i < size; i++) {
                frame[i] = data[start + i] & 0xFF;
            }
            if (CommandBuilder.checksum(frame) != frame[size - 1]) {
                // A bad checksum skips only one byte, not the whole claimed frame, so a real
                // header inside the rejected bytes is still found.
                start++;
                continue;
            }
            // Frames are handled in stream order, before start moves past them.
            receive(frame);
            start += size;
        }
        // Everything from start on, whether a partial frame or fewer than five bytes, becomes
        // pending for the next call; only onBytes reads or replaces pending.
        pending = Arrays.copyOfRange(data, start, data.length);
    }

    private void receive(int[] frame) {
        CommandType type = CommandType.fromCode(frame[2]);
        // Unknown command codes are dropped without reaching the listener.
        if (type == null) {
            return;
        }
        // The payload is everything between the length byte and the checksum; it is empty when the
        // length byte is 0.
        int[] payload = Arrays.copyOfRange(frame, 4, frame.length - 1);
        if (type == CommandType.DISPLAY) {
            applyDisplay(payload);
        } else if (type == CommandType.SWC) {
            applySwc(payload);
        } else if (payload.length > 0) {
            applyOrder(payload);
        }
        // State is written before the listener runs, so a page refreshed from the callback reads
        // the new values. The listener is copied to a local so that one swap cannot split the null
        // check from the call.
        DataReceiveListener listener = dataListener;
        if (listener != null) {
            listener.onReceive(type, frame);
        }
    }

    /**
     * See CommandBuilder.buildDisplay; a payload of the device type alone keeps the rest.
     */
    private void applyDisplay(int[] p) {
        AppState state = AppState.getInstance();
        PlayerState player = AppState.getPlayerState();
        state.deviceType = p[0];
        if (p.length < 8) {
            return;
        }
        // Payload layout: p[1..3] are the USB, SD and disc states, p[4] holds RGB bits, p[5] the
        // EQ mode, p[6] feature bits and p[7] the main volume maximum.
        player.usbState = p[1];
        player.sdState = p[2];
        player.discState = p[3];
        // p[4] and p[6] are bit sets. For example, p[6] = 5 sets hasTweeter and drcSwitchOnly and
        // clears hasTweeterLpf.
        player.rgbReady = (p[4] & 1) != 0;
        state.rgbDynamic = (p[4] & 2) != 0;
        state.eqMode = p[5];
        state.hasTweeter = (p[6] & 1) != 0;
        state.hasTweeterLpf = (p[6] & 2) != 0;
        state.drcSwitchOnly = (p[6] & 4) != 0;
        state.mainVolumeMax = p[7];
    }

    private void applySwc(int[] p) {
        if (p.length < 2) {
            return;
        }
        // p[0] says whether p[1] is a key code just read or the SWC mode; any other sub-command is
        // ignored.
        if (p[0] == CommandBuilder.SWC_READ) {
            AppState.getInstance().swcKeyCode = p[1];
        } else if (p[0] == CommandBuilder.SWC_MODE) {
            AppState.getInstance().swcMode = p[1];
        }
    }

    private void applyOrder(int[] p) {
        AppState state = AppState.getInstance();
        PlayerState player = AppState.getPlayerState();
        TunerStatus tuner = state.getTunerStatus();
        MessageType2 type = MessageType2.fromCode(p[0]);
        // A message that is one of the EQ presets stores its list position as efxMode: the third
        // entry in EQ_PRESETS gives efxMode 2.
        int preset = Arrays.asList(ChannelMap.EQ_PRESETS).indexOf(type);
        if (preset >= 0) {
            state.efxMode = preset;
            return;
        }
        // Every code from MSG_RADIO_M1's to MSG_RADIO_M6's selects a preset, and the offset from
        // M1 is the preset: M1's code plus 2 stores channel 2. A negative offset means a code
        // below M1, which falls through.
        int radioPreset = p[0] - MessageType2.MSG_RADIO_M1.getCode();
        if (radioPreset >= 0 && p[0] <= MessageType2.MSG_RADIO_M6.getCode()) {
            player.channel = radioPreset;
            return;
        }
        switch (type) {
            case MSG_APP_SETTING:
                applySetting(p[1], p[2]);
                break;
            case MSG_APP_TABLET:
                applyTablet(p[1], p[2]);
                break;
            case MSG_APP_DSP:
                applyDsp(p);
                break;
            case MSG_APP_XOVER:
                applyXover(p[1], p[2]);
                break;
            case MSG_APP_EQ_USER_40:
                applyEq(p[1], p[2], p[3]);
                break;
            case MSG_SETTING_BAL:
                player.balance = p[1];
                break;
            case MSG_SETTING_FAD:
                player.fade = p[1];
                break;
            case MSG_SETTING_VOL:
                state.mainVolume = p[1];
                break;
            case MSG_SETTING_BASS:
                state.getEqualizer().setFirstBand(p[1]);
                break;
            case MSG_SETTING_MID:
                state.getEqualizer().setSecondBand(p[1]);
                break;
            case MSG_SETTING_TRE:
                state.getEqualizer().setThirdBand(p[1]);
                break;
            case MSG_SETTING_TAUD_LF:
                state.tweeterFrontLeftGain = p[1];
                break;
            case MSG_SETTING_TAUD_LR:
                state.tweeterRearLeftGain = p[1];
                break;
            case MSG_SETTING_TAUD_RF:
                state.tweeterFrontRightGain = p[1];
                break;
            case MSG_SETTING_TAUD_RR:
                state.tweeterRearRightGain = p[1];
                break;
            case MSG_SETTING_ONE_LED:
                state.rgbColor = p[1];
                break;
            case MSG_SYS_RGB:
                if (p.length > 1) {
                    state.rgbMode = p[1];
                }
                break;
            case MSG_RADIO_BAND:
                player.band = p[1];
                break;
            case MSG_RADIO_FREQ:
                // Two bytes, high first: 0x01 then 0x2C give 300. The music times below are read
                // the same way.
                player.frequency = p[1] << 8 | p[2];
                break;
            case MSG_MUSIC_0:
                player.playing = p[1] != 0;
                break;
            case MSG_MUSIC_PP:
                // With a value byte the state is set; without one it toggles.
                player.playing = p.length > 1 ? p[1] != 0 : !player.playing;
                break;
            case MSG_MUSIC_RPT:
                state.repeatMode = p[1];
                break;
            case MSG_BT_PLAY_PAUSE:
                // Toggles between playing (2) and paused (1) only while connected; 0 stays 0.
                if (state.btAudioState != 0) {
                    state.btAudioState = state.btAudioState == 2 ? 1 : 2;
                }
                break;
            case MSG_RCSP_BT_CONNECT:
                state.btAudioState = p[1];
                break;
            case MSG_MUSIC_CURR_TIME:
                player.currentTime = p[1] << 8 | p[2];
                break;
            case MSG_MUSIC_TOTAL_TIME:
                player.totalTime = p[1] << 8 | p[2];
                break;
            case MSG_MUSIC_ID3_TITLE:
                player.btSongName = text(p);
                break;
            case MSG_MUSIC_ID3_ARTIST:
                player.artist = text(p);
                break;
            case MSG_MUSIC_ID3_ALBUM:
            case MSG_MUSIC_ID3_ALBUM_JL:
                player.album = text(p);
                break;
            case MSG_MUSIC_ID3_FILE_NAME_JL:
                player.usbSongName = text(p);
                break;
            case MSG_DAB_BAND:
                if (p.length > 1) {
                    tuner.bandIndex = p[1];
                }
                break;
            case MSG_DAB_SCAN:
                if (p.length > 1) {
                    tuner.scanProgress = p[1];
                }
                break;
            case MSG_DAB_PTY:
                tuner.pty = text(p);
                break;
            case MSG_DAB_NAME:
                tuner.serviceName = text(p);
                break;
            case MSG_DAB_DLS:
                tuner.dls = text(p);
                break;
            case MSG_DAB_ENS_NAME:
                tuner.ensembleName = text(p);
                break;
            case MSG_DAB_CURR_ID:
                tuner.tuned = p[1] != 0;
                // The byte cast makes the SNR signed, so 0xFF is stored as -1.
                tuner.snr = (byte) p[2];
                // Three bytes, high first: 0x03, 0x4B, 0x10 give 215824 kHz.
                tuner.frequency = p[3] << 16 | p[4] << 8 | p[5];
                tuner.serviceIndex = p[6];
                tuner.serviceCount = p[7];
                break;
            default:
                break;
        }
    }

    private static String text(int[] p) {
        // Every payload byte after the message code is text; a payload holding only the code gives
        // an empty string.
        byte[] bytes = new byte[p.length - 1];
        for (int i = 0; i < bytes.length; i++) {
            // Each int holds 0..255 from the frame, and the byte cast restores the raw byte before
            // UTF-8 decoding.
            bytes[i] = (byte) p[i + 1];
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void applySetting(int index, int value) {
        AppState state = AppState.getInstance();
        // p[1] of an MSG_APP_SETTING frame names the setting; an unknown one changes nothing.
        ChannelMap.MessageType setting = ChannelMap.MessageType.fromCode(index);
        if (setting == null) {
            return;
        }
        switch (setting) {
            case MSG_REGIONAL:
                state.regional = value;
                break;
            case MSG_RDS_ON_OFF:
                state.rds = value;
                break;
            case MSG_TA_ON_OFF:
                state.ta = value;
                break;
            case MSG_AF_ON_OFF:
                state.af = value;
                break;
            case MSG_EON_ON_OFF:
                state.eon = value;
                break;
            case MSG_PI_REGIOAL_ON_OFF:
                state.piRegional = value;
                break;
            case MSG_PTY_ITEM:
                state.pty = value;
                break;
            case MSG_LANGUAGE:
                state.language = value;
                break;
            case MSG_CLOCK_FORMAT:
                state.clockFormat = value;
                break;
            case MSG_DATE_FORMAT:
                state.dateFormat = value;
                break;
            case MSG_ANIMATION_TIME:
                state.animationTime = value;
                break;
            case MSG_DEMO_ON_OFF:
                state.demoMode = value;
                break;
            case MSG_LOUDNESS_ON_OFF:
                state.loudness = value;
                break;
        }
    }

    /**
     * A factory reset changes no stored row.
     */
    private void applyTablet(int index, int value) {
        AppState state = AppState.getInstance();
        // Compared by code, so an unlisted index falls through every branch.
        if (index == ChannelMap.TabletMessage.MSG_OUTPUT.getCode()) {
            state.tabletOutput = value;
        } else if (index == ChannelMap.TabletMessage.MSG_PARKING.getCode()) {
            state.tabletParking = value;
        } else if (index == ChannelMap.TabletMessage.MSG_LANGUAGE.getCode()) {
            state.tabletLanguage = value;
        }
    }

    private void applyDsp(int[] p) {
        AppState state = AppState.getInstance();
        PlayerState player = AppState.getPlayerState();
        AppState.Xover xover = state.xover;
        // p[1] picks the DSP parameter and p[2] holds its value; DSP_DRC and DSP_DELAY carry a
        // second value in p[3].
        switch (p[1]) {
            case CommandBuilder.DSP_ENABLE:
                state.dspEnable = p[2];
                break;
            case CommandBuilder.DSP_XBASS_FREQ:
                state.xbassFreq = p[2];
                break;
            case CommandBuilder.DSP_XBASS_GAIN:
                state.xbassGain = p[2];
                break;
            case CommandBuilder.DSP_DRC:
                state.drc.slope = p[2];
                state.drc.gain = p[3];
                break;
            case CommandBuilder.DSP_3D:
                state.effect3d = p[2];
                break;
            case CommandBuilder.DSP_TWEETER_FREQ:
                xover.tweeterFreq = p[2];
                break;
            case CommandBuilder.DSP_TWEETER_GAIN:
                xover.tweeterGain = p[2];
                break;
            case CommandBuilder.DSP_TWEETER_HPF_FREQ:
                xover.tweeterHpfFreq = p[2];
                break;
            case CommandBuilder.DSP_TWEETER_HPF_SLOPE:
                xover.tweeterHpfSlope = p[2];
                break;
            case CommandBuilder.DSP_TWEETER_HPF_GAIN:
                xover.tweeterHpfGain = p[2];
                break;
            case CommandBuilder.DSP_LPF_FREQ:
                xover.lpfFreq = p[2];
                break;
            case CommandBuilder.DSP_LPF_GAIN:
                xover.lpfGain = p[2];
                break;
            case CommandBuilder.DSP_SUB_LPF_GAIN:
                xover.subLpfGain = p[2];
                break;
            case CommandBuilder.DSP_SUB_PHASE:
                xover.subPhase = p[2];
                break;
            case CommandBuilder.DSP_SUB_LPF_FREQ:
                xover.subLpfFreq = p[2];
                break;
            case CommandBuilder.DSP_SUB_LPF_SLOPE:
                xover.subLpfSlope = p[2];
                break;
            case CommandBuilder.DSP_POSITION:
                player.position = p[2];
                break;
            case CommandBuilder.DSP_DELAY:
                // p[2] is the channel and p[3] is its delay.
                player.delays[p[2]] = p[3];
                break;
            case CommandBuilder.DSP_UNIT:
                player.delayUnit = p[2];
                break;
            case CommandBuilder.DSP_SIZE:
                player.size = p[2];
                break;
            case CommandBuilder.DSP_RESET_DELAYS:
                // Resets only the delays; position, unit and size keep their values.
                Arrays.fill(player.delays, 0);
                break;
            case CommandBuilder.DSP_SUB_VOLUME:
                state.subVolume = p[2];
                break;
            default:
                break;
        }
    }

    private void applyXover(int id, int value) {
        PlayerState player = AppState.getPlayerState();
        // Maps ids onto the three groups: id 5 goes to group1Values[4], id 20 to group2Values[3],
        // id 40 to group3Values[8], and ids 53 and 54 to group2Values[15] and [16].
        if (id == 0) {
            player.networkMode = value;
        } else if (id <= 16) {
            player.group1Values[id - 1] = value;
        } else if (id <= 31) {
            player.group2Values[id - 17] = value;
        } else if (id <= 52) {
            player.group3Values[id - 32] = value;
        } else {
            player.group2Values[id - 53 + 15] = value;
        }
    }

    /**
     * Gains arrive on device channels, which EqFragment maps per device type; Q and frequency
     * arrive on bands.
     */
    private void applyEq(int channel, int value, int kind) {
        PlayerState player = AppState.getPlayerState();
        switch (kind) {
            case CommandBuilder.EQ_GAIN:
                // Only gains are remapped from device channel to band according to the device
                // type.
                player.bandGains[bandOf(channel)] = value;
                break;
            case CommandBuilder.EQ_Q:
                player.qValues[channel] = value;
                break;
            case CommandBuilder.EQ_FREQ:
                player.bandFreqIndex[channel] = value;
                break;
            case CommandBuilder.EQ_RESET:
                // The same defaults as the PlayerState constructor; band frequencies are not
                // reset.
                Arrays.fill(player.bandGains, 18);
                Arrays.fill(player.qValues, 5);
                break;
            default:
                break;
        }
    }

    private static int bandOf(int channel) {
        // These device types match the models whose EqPresets tables follow ChannelMap.channelMap
        // or channelMapAlt; every other type uses the channel as the band.
        switch (AppState.getInstance().getDeviceType()) {
            case 161:
            case 163:
            case 167:
            case 169:
                return ChannelMap.mapChannel(channel);
            case 168:
                return ChannelMap.mapChannelAlt(channel);
            default:
                return channel;
        }
    }
}
