/*
 * Defines the codes of the head unit's frame protocol and the tables that map EQ bands to device
 * channels. CommandType names the frame type byte, MessageType2 names the first payload byte of
 * ORDER frames, and MessageType and TabletMessage name the index byte carried inside
 * MSG_APP_SETTING and MSG_APP_TABLET payloads. Each enum keeps its wire code, and those with
 * fromCode turn a received code back into a constant. The channel maps are built once during class
 * initialization by spread and read back through mapChannel and mapChannelAlt, which invert them
 * by linear search.
 */
package app.dsp.core.protocol;

import app.dsp.core.config.EqPresets;

/**
 * Codes of the frame protocol and the EQ channel maps.
 * <p>
 * A frame is {@code 0xAA, 0x55, type, length, payload..., checksum} (CommandBuilder.frame). ORDER
 * payloads start with a MessageType2 code, and MainActivity.onDataReceived sorts them by code
 * ranges, so each block of codes below stays contiguous and in this order.
 */
public class ChannelMap {

    /**
     * Frame types.
     */
    public enum CommandType {
        /** From the head unit on connecting; the payload starts with the device type. */
        DISPLAY(0x01),
        /** Commands and reports; the payload starts with a MessageType2 code. */
        ORDER(0x02),
        /** Steering wheel key learning; the payload starts with a CommandBuilder.SWC_* action. */
        SWC(0x03);

        /**
         * The type byte sent at frame offset 2; fromCode compares received bytes against it.
         */
        private final int code;

        CommandType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static CommandType fromCode(int code) {
            // A linear scan is enough for three constants; a caller has to handle the null that an
            // unknown type byte produces, such as a frame whose byte 2 is 0x04.
            for (CommandType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * ORDER codes. The rest of an ORDER payload is listed per code; "text" is UTF-8 up to the end
     * of the payload, and two-byte values are high byte first.
     */
    public enum MessageType2 {
        /** No command. */
        MSG_DEFAULT(0x00),

        // Sources and pages (MSG_SYS_IDLE..MSG_SYS_UI_AUDIO switch the mode, except MSG_SYS_RGB)
        MSG_SYS_IDLE(0x10),
        MSG_SYS_INIT(0x11),
        MSG_SYS_RADIO(0x12),
        MSG_SYS_BT(0x13),
        MSG_SYS_USB(0x14),
        MSG_SYS_SD(0x15),
        MSG_SYS_DISC(0x16),
        MSG_SYS_AUX_IN(0x17),
        MSG_SYS_OPT(0x18),
        MSG_SYS_COX(0x19),
        MSG_SYS_ANDROID_HIGH(0x1A),
        MSG_SYS_DAB(0x1B),
        /** [mode]: the RGB light mode. */
        MSG_SYS_RGB(0x1C),
        MSG_SYS_UI_MAIN(0x1D),
        MSG_SYS_UI_RGB(0x1E),
        MSG_SYS_UI_SWC(0x1F),
        MSG_SYS_UI_SETTING(0x20),
        MSG_SYS_UI_PRESET(0x21),
        MSG_SYS_UI_EQ(0x22),
        MSG_SYS_UI_POSITION(0x23),
        MSG_SYS_UI_XOVER(0x24),
        MSG_SYS_UI_AUDIO(0x25),

        // Radio (MSG_RADIO_M1..MSG_RCSP_RADIO_TP)
        /** Preset 1; MSG_RADIO_M1 + n selects preset n + 1 (the tuner's channel n). */
        MSG_RADIO_M1(0x28),
        /**
         * MSG_RADIO_M2..M6 are MSG_RADIO_M1 plus 1..5; CommandBuilder.buildChannel computes them
         * by addition, so the six codes must stay consecutive.
         */
        MSG_RADIO_M2(0x29),
        MSG_RADIO_M3(0x2A),
        MSG_RADIO_M4(0x2B),
        MSG_RADIO_M5(0x2C),
        MSG_RADIO_M6(0x2D),
        /** [band] */
        MSG_RADIO_BAND(0x2E),
        /** [frequency high, low] */
        MSG_RADIO_FREQ(0x2F),
        MSG_RADIO_SEEK_UP(0x30),
        MSG_RADIO_SEEK_DOWN(0x31),
        /** [traffic programme flag] */
        MSG_RCSP_RADIO_TP(0x32),

        /** [colour]: the single RGB colour. */
        MSG_SETTING_ONE_LED(0x38),

        // EQ presets in the order of R.array.eq_efx (ChannelMap.EQ_PRESETS)
        MSG_SETTING_EQ_OFF(0x3C),
        /**
         * The nine preset codes run from 0x3C to 0x44 without gaps, matching the nine EQ_PRESETS
         * entries, so a preset's index equals its code minus 0x3C.
         */
        MSG_SETTING_EQ_POP(0x3D),
        MSG_SETTING_EQ_ROCK(0x3E),
        MSG_SETTING_EQ_JAZZ(0x3F),
        MSG_SETTING_EQ_CLASSIC(0x40),
        MSG_SETTING_EQ_VOCAL(0x41),
        MSG_SETTING_EQ_USER(0x42),
        MSG_SETTING_EQ_BASS(0x43),
        MSG_SETTING_EQ_COUNTRY(0x44),

        // Music player (MSG_MUSIC_0..MSG_MUSIC_ID3_ALBUM)
        /** [playing]: the player's play state. */
        MSG_MUSIC_0(0x50),
        /** Play/pause; the head unit's answer toggles the play state, or sets it as [playing]. */
        MSG_MUSIC_PP(0x51),
        MSG_MUSIC_NEXT_FILE(0x52),
        MSG_MUSIC_PREV_FILE(0x53),
        MSG_MUSIC_ADD_DIR(0x54),
        MSG_MUSIC_SUB_DIR(0x55),
        /** [repeat mode] */
        MSG_MUSIC_RPT(0x56),
        /** Bluetooth audio play/pause; the answer toggles between paused (1) and playing (2). */
        MSG_BT_PLAY_PAUSE(0x57),
        MSG_BT_NEXT_FILE(0x58),
        MSG_BT_PREV_FILE(0x59),
        /** [seconds high, low] */
        MSG_MUSIC_CURR_TIME(0x5A),
        /** [seconds high, low] */
        MSG_MUSIC_TOTAL_TIME(0x5B),
        /** [text]: the Bluetooth track title. */
        MSG_MUSIC_ID3_TITLE(0x5C),
        /** [text] */
        MSG_MUSIC_ID3_ARTIST(0x5D),
        /** [text] */
        MSG_MUSIC_ID3_ALBUM(0x5E),
        // File player (MSG_MUSIC_ID3_FILE_NAME_JL..MSG_MUSIC_ID3_ALBUM_JL)
        /** [text]: the USB, SD or disc file name. */
        MSG_MUSIC_ID3_FILE_NAME_JL(0x60),
        /** [text] */
        MSG_MUSIC_ID3_ALBUM_JL(0x61),

        // DAB (MSG_DAB_BAND..MSG_DAB_CURR_ID)
        /** Next band; the head unit reports [band index]. */
        MSG_DAB_BAND(0x68),
        /** Scan; the head unit reports [progress 0..100]. */
        MSG_DAB_SCAN(0x69),
        MSG_DAB_BACK(0x6A),
        MSG_DAB_NEXT(0x6B),
        /** [channel]: tune to a channel of the DAB page's grid. */
        MSG_DAB_SEL_ID(0x6C),
        /** [text] */
        MSG_DAB_PTY(0x6D),
        /** [text]: the service name. */
        MSG_DAB_NAME(0x6E),
        /** [text] */
        MSG_DAB_DLS(0x6F),
        /** [text]: the ensemble name. */
        MSG_DAB_ENS_NAME(0x70),
        /** [tuned, snr, frequency in kHz (three bytes), service index, service count] */
        MSG_DAB_CURR_ID(0x71),

        // Settings and DSP
        /** [MessageType index, value] */
        MSG_APP_SETTING(0x78),
        /** [CommandBuilder.DSP_* index, value...] */
        MSG_APP_DSP(0x79),
        /** [parameter id, value] of the XoverFragment2 page. */
        MSG_APP_XOVER(0x7A),
        /** [TabletMessage index, value] */
        MSG_APP_TABLET(0x7B),
        /** [device channel, value, CommandBuilder.EQ_* kind] of the user EQ. */
        MSG_APP_EQ_USER_40(0x7C),
        /** [balance] */
        MSG_SETTING_BAL(0x7D),
        /** [fade] */
        MSG_SETTING_FAD(0x7E),
        /** [main volume] */
        MSG_SETTING_VOL(0x7F),
        /** [first tone band] */
        MSG_SETTING_BASS(0x80),
        /** [second tone band] */
        MSG_SETTING_MID(0x81),
        /** [third tone band] */
        MSG_SETTING_TRE(0x82),
        /** [gain] of the front left tweeter. */
        MSG_SETTING_TAUD_LF(0x83),
        /** [gain] of the rear left tweeter. */
        MSG_SETTING_TAUD_LR(0x84),
        /** [gain] of the front right tweeter. */
        MSG_SETTING_TAUD_RF(0x85),
        /** [gain] of the rear right tweeter. */
        MSG_SETTING_TAUD_RR(0x86),
        /** [state]: Bluetooth audio 0 disconnected, 1 paused, 2 playing. */
        MSG_RCSP_BT_CONNECT(0x87),
        /** Ignition off: the app disconnects. */
        MSG_APP_ACC_1(0x8C),
        /** The head unit asks for the app version. */
        MSG_APP_VER(0xF0),
        /** [major, minor]: the app's answer to MSG_APP_VER. */
        MSG_APP_VERSION(0xF1);

        /**
         * Lookup table indexed by wire code, so fromCode needs no scan; 256 slots cover every
         * one-byte code, including the highest, 0xF1. Slots with no constant stay null.
         */
        private static final MessageType2[] byCode = new MessageType2[256];

        static {
            // Fills byCode once at class load; the constants already exist here because enum
            // constants are initialized before the other static members.
            for (MessageType2 type : values()) {
                byCode[type.code] = type;
            }
        }

        private final int code;

        MessageType2(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns MSG_DEFAULT for an unknown code.
         */
        public static MessageType2 fromCode(int code) {
            // Codes outside 0..255, such as a byte read as signed (0xF0 read as -16), and
            // unassigned codes such as 0x01 both fall through to MSG_DEFAULT, so a received byte
            // has to be masked with 0xFF before lookup or MSG_APP_VER is not recognized.
            MessageType2 type = code >= 0 && code < byCode.length ? byCode[code] : null;
            return type != null ? type : MSG_DEFAULT;
        }
    }

    /**
     * Setting indexes of MSG_APP_SETTING: 0-6 radio settings page, 7-9, 12 and 13 settings page,
     * 14 effects page.
     */
    public enum MessageType {
        MSG_REGIONAL(0),
        MSG_RDS_ON_OFF(1),
        MSG_TA_ON_OFF(2),
        MSG_AF_ON_OFF(3),
        MSG_EON_ON_OFF(4),
        MSG_PI_REGIOAL_ON_OFF(5),
        MSG_PTY_ITEM(6),
        MSG_LANGUAGE(7),
        MSG_CLOCK_FORMAT(8),
        MSG_DATE_FORMAT(9),
        /**
         * Indexes 10 and 11 have no constant, so fromCode(10) and fromCode(11) return null even
         * though they lie inside the range.
         */
        MSG_ANIMATION_TIME(12),
        MSG_DEMO_ON_OFF(13),
        MSG_LOUDNESS_ON_OFF(14);

        private final int code;

        MessageType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for an unknown index.
         */
        public static MessageType fromCode(int code) {
            // Searches by index rather than by ordinal because the codes have gaps:
            // MSG_ANIMATION_TIME is ordinal 10 but index 12.
            for (MessageType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Row indexes of MSG_APP_TABLET (settings page of device type 164).
     */
    public enum TabletMessage {
        MSG_OUTPUT(0),
        MSG_PARKING(1),
        MSG_LANGUAGE(2),
        MSG_FACTORY_RESET(3);

        private final int code;

        TabletMessage(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The EQ presets in the order of R.array.eq_efx: index i is AppState.efxMode i.
     */
    public static final MessageType2[] EQ_PRESETS = {
            MessageType2.MSG_SETTING_EQ_OFF, MessageType2.MSG_SETTING_EQ_POP,
            MessageType2.MSG_SETTING_EQ_ROCK, MessageType2.MSG_SETTING_EQ_JAZZ,
            MessageType2.MSG_SETTING_EQ_CLASSIC, MessageType2.MSG_SETTING_EQ_VOCAL,
            MessageType2.MSG_SETTING_EQ_USER, MessageType2.MSG_SETTING_EQ_BASS,
            MessageType2.MSG_SETTING_EQ_COUNTRY};

    /**
     * Band i of the 28-band models 161, 163, 167 and 169 is device channel channelMap[i] of the
     * 40-channel user EQ. Entries 28 on list the unused channels, so the map is a permutation and
     * mapChannel is its inverse.
     */
    public static final int[] channelMap = spread(28);
    /**
     * Band i of the 14-band model 168 is device channel channelMapAlt[i]; mapChannelAlt is the
     * inverse.
     */
    public static final int[] channelMapAlt = spread(14);

    /**
     * The band of a device channel of the 28-band models: the inverse of channelMap.
     */
    public static int mapChannel(int channel) {
        // For example, with 40 device channels channelMap[2] is 3, so mapChannel(3) returns 2. A
        // channel that appears in no entry comes back unchanged.
        return indexOf(channelMap, channel);
    }

    /**
     * The band of a device channel of model 168: the inverse of channelMapAlt.
     */
    public static int mapChannelAlt(int channel) {
        // With 40 channels, channelMapAlt spaces its 14 bands three channels apart (i * 39 / 13),
        // so mapChannelAlt(3) is 1, while a leftover channel such as 1 maps to position 14, beyond
        // the 14 used bands.
        return indexOf(channelMapAlt, channel);
    }

    /**
     * used bands spread evenly over the device channels, then the channels left over.
     */
    private static int[] spread(int used) {
        // The map has one entry per device channel, EqPresets.bandCount of them, so it can hold
        // both the used bands and every leftover channel; taken records which channels the first
        // pass has already claimed.
        int[] map = new int[EqPresets.bandCount];
        boolean[] taken = new boolean[map.length];
        for (int i = 0; i < used; i++) {
            // Places band i at i/(used-1) of the way from channel 0 to the last channel, rounded
            // to the nearest channel; the float cast keeps the fraction that integer division
            // would drop. With 40 channels and used 28, band 1 gets round(39/27 = 1.44) = 1, band
            // 2 gets round(2.89) = 3 and band 27 gets 39. The step of 39/27 exceeds 1, so no two
            // bands land on the same channel.
            map[i] = Math.round(i * (map.length - 1) / (float) (used - 1));
            taken[map[i]] = true;
        }
        // Leftover channels fill the entries from index used onward in ascending channel order,
        // which makes the whole array a permutation of 0..length-1 when the first pass has claimed
        // used distinct channels.
        int next = used;
        for (int channel = 0; channel < map.length; channel++) {
            if (!taken[channel]) {
                map[next++] = channel;
            }
        }
        return map;
    }

    /**
     * Returns the first position holding channel; when no entry matches, such as for a channel at
     * or beyond the map's length, it returns the channel itself instead of failing.
     */
    private static int indexOf(int[] map, int channel) {
        for (int i = 0; i < map.length; i++) {
            if (map[i] == channel) {
                return i;
            }
        }
        return channel;
    }
}
