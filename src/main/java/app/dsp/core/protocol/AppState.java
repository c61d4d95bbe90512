/*
 * Holds the app's settings as mutable fields on three objects reached through static getters: the
 * AppState singleton, one static PlayerState, and a TunerStatus owned by the singleton.
 * BluetoothController writes the package-private fields directly as frames arrive. Pages and the
 * timer read through the getters and write the public fields. The pending flags are raised by
 * pages and cleared by the timer after it sends.
 */
package app.dsp.core.protocol;

import java.util.Arrays;

import app.dsp.core.config.EqPresets;

/**
 * The one shared state of the app. Pages store a value here before they send it, and
 * BluetoothController stores every value a frame from the head unit reports before it calls the
 * listener, so a refreshed page shows what the head unit confirmed. The device-wide values live in
 * the AppState instance, the source, player, EQ band, delay and XoverFragment2 values in its
 * PlayerState, and the DAB tuner in its TunerStatus.
 */
public class AppState {

    private static final AppState instance = new AppState();
    /**
     * Static rather than a field of the instance, so getPlayerState and getState always return
     * this same object, and PlayerState reads device type and preset back through instance.
     */
    private static final PlayerState playerState = new PlayerState();

    /** The device type from the head unit's DISPLAY frame, 0 before one arrived. */
    int deviceType;

    // Pending changes that MainActivity's timer sends once and clears.
    public boolean needVolumeSync;
    public boolean subVolumeChanged;
    public boolean firstBandChanged;
    public boolean secondBandChanged;
    public boolean thirdBandChanged;
    public boolean needChannelSync;
    public boolean needBandSync;
    public boolean needEqSync;
    public boolean needLoudnessSync;

    // Volume page
    public int mainVolume;
    /**
     * Stays 40 until a full DISPLAY frame replaces it with the head unit's own maximum.
     */
    public int mainVolumeMax = 40;
    public int subVolume = 8;
    private final Equalizer equalizer = new Equalizer();

    // Effects page; efxMode is the EQ preset, an index into R.array.eq_efx and EQ_PRESETS.
    public int efxMode;
    public int dspEnable;
    public int loudness;
    public int xbassFreq;
    public int xbassGain;
    public int effect3d;
    public final Drc drc = new Drc();
    /**
     * Set from bit 2 of the DISPLAY frame's feature byte.
     */
    public boolean drcSwitchOnly;
    /** 0 leaves the SD entry off on device types 167 and 168. */
    public int eqMode = 1;

    // Crossover page (XoverFragment)
    public final Xover xover = new Xover();
    /**
     * These two come from bits 0 and 1 of the same DISPLAY byte and stay false until a full
     * DISPLAY frame arrives.
     */
    public boolean hasTweeter;
    public boolean hasTweeterLpf;
    public int tweeterFrontLeftGain;
    public int tweeterFrontRightGain;
    public int tweeterRearLeftGain;
    public int tweeterRearRightGain;

    // Radio settings page
    public int regional;
    public int rds;
    public int ta;
    public int af;
    public int eon;
    public int piRegional;
    public int pty;

    // Settings page
    public int language;
    public int clockFormat;
    public int dateFormat;
    public int animationTime;
    public int demoMode;
    public int tabletOutput;
    public int tabletParking;
    public int tabletLanguage;

    // Players, RGB and steering wheel keys
    public int repeatMode;
    /** Bluetooth audio: 0 disconnected, 1 connected and paused, 2 playing. */
    public int btAudioState;
    /**
     * rgbColor is set by MSG_SETTING_ONE_LED, and rgbMode by MSG_SYS_RGB when that frame carries a
     * value.
     */
    public int rgbColor;
    public int rgbMode;
    public boolean rgbDynamic;
    public int swcMode;
    /** The key code the head unit read last. */
    public int swcKeyCode;

    private final TunerStatus tunerStatus = new TunerStatus();

    public static AppState getInstance() {
        return instance;
    }

    public static PlayerState getPlayerState() {
        return playerState;
    }

    /**
     * Written by BluetoothController from each DISPLAY frame; getModel returns the same field.
     */
    public int getDeviceType() {
        return deviceType;
    }

    public int getModel() {
        return deviceType;
    }

    /**
     * The source and player state, where the timer's radio and EQ sync read their values.
     */
    public PlayerState getState() {
        return playerState;
    }

    /**
     * The three tone bands of the volume and effects pages.
     */
    public Equalizer getEqualizer() {
        return equalizer;
    }

    public TunerStatus getTunerStatus() {
        return tunerStatus;
    }

    /**
     * Three tone bands, each 0..14 with 7 as 0 dB.
     */
    public static class Equalizer {
        private int firstBand = 7;
        private int secondBand = 7;
        private int thirdBand = 7;

        public int getFirstBand() {
            return firstBand;
        }

        public void setFirstBand(int value) {
            firstBand = value;
        }

        public int getSecondBand() {
            return secondBand;
        }

        public void setSecondBand(int value) {
            secondBand = value;
        }

        public int getThirdBand() {
            return thirdBand;
        }

        public void setThirdBand(int value) {
            thirdBand = value;
        }
    }

    /**
     * Both values are set together from one DSP_DRC frame.
     */
    public static class Drc {
        public int slope;
        public int gain;
    }

    /**
     * XoverFragment's values. Slopes are stored one above the slider index.
     */
    public static class Xover {
        public int tweeterFreq;
        public int tweeterGain;
        public int tweeterHpfFreq;
        /**
         * The default of 1 puts the slope slider at index 0.
         */
        public int tweeterHpfSlope = 1;
        public int tweeterHpfGain;
        public int lpfFreq;
        public int lpfGain;
        public int subLpfFreq;
        public int subLpfSlope = 1;
        public int subLpfGain;
        public int subPhase;
    }

    /**
     * Sources, players, tuner, EQ bands, delays and the XoverFragment2 crossover.
     */
    public static class PlayerState {
        /** 2 when the medium is present. */
        public int usbState;
        public int sdState;
        public int discState;
        boolean rgbReady;

        boolean playing;
        /**
         * The strings start empty rather than null and stay so until their ID3 frame arrives.
         */
        String artist = "";
        String album = "";
        String usbSongName = "";
        String btSongName = "";
        int currentTime;
        int totalTime;

        // Radio tuner
        public int band;
        /** The preset the tuner is on, 0 for M1. */
        public int channel;
        public int frequency;

        // EQ bands, indexed by band; gain 18 is 0 dB, frequencies index FrequencyUtils.FREQUENCIES.
        public final int[] bandGains = new int[EqPresets.bandCount];
        public final int[] qValues = new int[EqPresets.bandCount];
        /**
         * A copy, so editing these frequencies never changes the shared EqPresets default table.
         */
        public final int[] bandFreqIndex = EqPresets.freqIndexes40.clone();

        // Delay pages
        public final int[] delays = new int[EqPresets.channelCount];
        public int position;
        public int delayUnit;
        public int size;
        public int mode;
        /**
         * Both start at 7, half of the default range of 14.
         */
        public int balance = 7;
        public int fade = 7;
        public boolean balanceChanged;
        public boolean fadeChanged;
        /** GeneralFragment's balance and fade range. */
        public int range = 14;
        public double rangeReal = 14;
        /** GeneralFragment2's balance and fade range. */
        public int balanceRange = 14;
        public double balanceRangeDouble = 14;

        // XoverFragment2: parameter 0 and parameters 1..54, see CommandBuilder.buildParam.
        public int networkMode;
        /**
         * The sizes follow BluetoothController.applyXover's id ranges: ids 1..16 fill
         * group1Values, ids 17..31 fill group2Values 0..14, ids 32..52 fill group3Values, and ids
         * 53..54 fill group2Values 15..16.
         */
        public final int[] group1Values = new int[16];
        public final int[] group2Values = new int[17];
        public final int[] group3Values = new int[21];

        PlayerState() {
            // BluetoothController's EQ reset restores these same two defaults, so both places must
            // change together.
            Arrays.fill(bandGains, 18);
            Arrays.fill(qValues, 5);
        }

        public int getModel() {
            // Reads the singleton's device type, so a PlayerState has no model of its own; getMode
            // returns the same value.
            return instance.deviceType;
        }

        public int getMode() {
            return instance.deviceType;
        }

        public boolean isRgbReady() {
            return rgbReady;
        }

        public boolean isPlaying() {
            return playing;
        }

        public String getArtist() {
            return artist;
        }

        public String getAlbum() {
            return album;
        }

        public String getUsbSongName() {
            return usbSongName;
        }

        public String getBtSongName() {
            return btSongName;
        }

        /** Seconds. */
        public int getCurrentTime() {
            return currentTime;
        }

        /** Seconds. */
        public int getTotalTime() {
            return totalTime;
        }

        public int getBand() {
            return band;
        }

        public int getChannel() {
            return channel;
        }

        /**
         * The EQ preset.
         */
        public int getEqValue() {
            // Reads efxMode from the singleton, which BluetoothController sets from an EQ preset
            // frame.
            return instance.efxMode;
        }
    }

    /**
     * The DAB tuner as the head unit reported it.
     */
    public static class TunerStatus {
        /**
         * Package-private fields set from DAB frames by BluetoothController; pages read them
         * through the getters.
         */
        boolean tuned;
        /**
         * Signed: BluetoothController casts the byte, so a raw 0xFF is stored as -1.
         */
        int snr;
        String pty = "";
        String serviceName = "";
        String dls = "";
        String ensembleName = "";
        /** kHz. */
        int frequency;
        /** Zero-based. */
        int serviceIndex;
        int serviceCount;
        int bandIndex;
        int scanProgress;

        public boolean isTuned() {
            return tuned;
        }

        public int getSnr() {
            return snr;
        }

        public String getPty() {
            return pty;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getDls() {
            return dls;
        }

        public String getEnsembleName() {
            return ensembleName;
        }

        public int getFrequency() {
            return frequency;
        }

        public int getServiceIndex() {
            return serviceIndex;
        }

        public int getServiceCount() {
            return serviceCount;
        }

        /** The one-based service number shown on the page. */
        public int getDisplayIndex() {
            // serviceIndex 0 is shown as 1.
            return serviceIndex + 1;
        }

        public int getBandIndex() {
            return bandIndex;
        }

        public int getScanProgress() {
            return scanProgress;
        }

        /**
         * The only field here that pages can write; MSG_DAB_SCAN frames set it as well.
         */
        public void setScanProgress(int progress) {
            scanProgress = progress;
        }
    }
}
