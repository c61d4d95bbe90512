/*
 * Static conversions between physical DSP values and the integer codes the protocol carries. The
 * frequency table is filled once, at class load, from toFreq, so the table and log2Freq share one
 * scale. The level and gain codecs are a bit operation and a scale by ten.
 */
package app.dsp.core.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Frequency table and the value encodings of the DSP parameters. Each encoding has its inverse:
 * log2Freq/toFreq, encodeLevel/toLevel and encodeGain/toGain.
 */
public final class FrequencyUtils {

    /**
     * Code 0 is this frequency, and each further code adds one step of 1/12 octave.
     */
    private static final double BASE_FREQ = 20.0;
    private static final int STEPS_PER_OCTAVE = 12;
    private static final int MUTE_BIT = 0x80;

    /**
     * Frequencies in 1/12-octave steps from 20 Hz: entry i is 20 * 2^(i/12) Hz, 121 entries up
     * to 20480 Hz. An entry's index is its log2 code, so EQ frequency indexes and codes agree.
     */
    public static final double[] FREQUENCIES = new double[121];

    static {
        // At code 68 this gives 20 * 2^(68/12), about 1016 Hz, which is why 1000 Hz also rounds to
        // 68.
        for (int i = 0; i < FREQUENCIES.length; i++) {
            FREQUENCIES[i] = toFreq(i);
        }
    }

    private FrequencyUtils() {
    }

    /**
     * The log2 code of a frequency: 12 * log2(f / 20 Hz), rounded. 1000 Hz gives 68.
     */
    public static int log2Freq(double freq) {
        // The code is rounded, not truncated. For 1000 Hz the raw value is 67.7, which becomes 68.
        // Frequencies below 20 Hz give negative codes.
        return (int) Math.round(STEPS_PER_OCTAVE * Math.log(freq / BASE_FREQ) / Math.log(2));
    }

    /**
     * The frequency of a log2 code, the inverse of log2Freq.
     */
    public static double toFreq(int code) {
        return BASE_FREQ * Math.pow(2, code / (double) STEPS_PER_OCTAVE);
    }

    /**
     * Clamps a frequency into the range of the table.
     */
    public static double normalizeFrequency(double freq) {
        return Math.max(FREQUENCIES[0], Math.min(freq, FREQUENCIES[FREQUENCIES.length - 1]));
    }

    /**
     * Rounds to three significant digits, so 1258.9 gives 1260 and 22.45 gives 22.4.
     */
    public static double roundFrequency(double freq) {
        // new BigDecimal(double) takes the exact binary value, and MathContext(3) rounds half up.
        // So 22.45, stored as slightly less than 22.45, gives 22.4.
        return new BigDecimal(freq).round(new MathContext(3)).doubleValue();
    }

    /**
     * A channel level as the DSP takes it: the level in the low seven bits, bit 7 set when muted.
     */
    public static int encodeLevel(boolean mute, int level) {
        // Expects a level from 0 to 127, because the level is not masked. For example, muted with
        // level 20 gives 148.
        return mute ? level | MUTE_BIT : level;
    }

    /**
     * The level of an encoded value, the inverse of encodeLevel.
     */
    public static int toLevel(int value) {
        // Clears only bit 7, so 148 gives 20 and any higher bits pass through.
        return value & ~MUTE_BIT;
    }

    /**
     * A gain in dB as the DSP takes it: tenths of a dB, so -3.5 dB gives -35.
     */
    public static int encodeGain(double db) {
        return (int) Math.round(db * 10);
    }

    /**
     * The gain in whole dB of an encoded value, the inverse of encodeGain.
     */
    public static int toGain(int value) {
        // Divides in float and rounds half toward positive, so -35 gives -3 and 35 gives 4. The
        // tenths are lost.
        return Math.round(value / 10f);
    }
}
