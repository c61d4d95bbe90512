/*
 * Builds every band table once, at class load, from two helpers. spread picks evenly spaced
 * frequency indexes, and onChannels reorders the 40-band default table by a channel map. Static
 * fields initialize top to bottom, so freqIndexes40 must stay declared above the two tables built
 * from it.
 */
package app.dsp.core.config;

import java.util.Arrays;

import app.dsp.core.protocol.ChannelMap;
import app.dsp.core.util.FrequencyUtils;

/**
 * Band and channel counts and the per-model EQ band frequencies. Each table holds, per band, an
 * index into FrequencyUtils.FREQUENCIES. Every table has bandCount entries: the model's own bands
 * first, then the remaining device channels (or the top band as filler), because the EQ page fills
 * all bandCount bands whatever the model.
 */
public final class EqPresets {

    /** Bands of the device's user EQ (MSG_APP_EQ_USER_40) and of the band arrays in AppState. */
    public static final int bandCount = 40;
    /** Output channels of the delay pages. */
    public static final int channelCount = 8;

    /** Default model: 40 bands over the whole table. */
    public static final int[] freqIndexes40 = spread(40);
    /** Models 4, 12 and 162: 32 bands. */
    public static final int[] freqIndexes32 = spread(32);
    /** Models 2 and 19: 30 bands. */
    public static final int[] freqIndexes30 = spread(30);
    /** Models 160, 164, 165 and 166: 28 bands. */
    public static final int[] freqIndexes28A = spread(28);
    /** Models 161, 163, 167 and 169: 28 of the 40 default bands, in ChannelMap.channelMap order. */
    public static final int[] freqIndexes28B = onChannels(ChannelMap.channelMap);
    /** Model 168: 14 of the 40 default bands, in ChannelMap.channelMapAlt order. */
    public static final int[] freqIndexes14 = onChannels(ChannelMap.channelMapAlt);

    private EqPresets() {
    }

    /**
     * count bands spread evenly over the whole frequency table, padded with the top band.
     */
    private static int[] spread(int count) {
        // The highest frequency index, used both as the filler and as the end point of the spread.
        int top = FrequencyUtils.FREQUENCIES.length - 1;
        int[] indexes = new int[bandCount];
        Arrays.fill(indexes, top);
        for (int i = 0; i < count; i++) {
            // i*top is multiplied as an int, then divided as a float and rounded. So band 0 is
            // index 0 and band count-1 is exactly top; with count 3 the picks are 0, round(top/2)
            // and top.
            indexes[i] = Math.round(i * top / (float) (count - 1));
        }
        return indexes;
    }

    /**
     * The default bands' frequencies in the order a channel map lists the device channels.
     */
    private static int[] onChannels(int[] channelMap) {
        int[] indexes = new int[bandCount];
        for (int i = 0; i < bandCount; i++) {
            // channelMap needs at least bandCount entries, each below bandCount, because it
            // indexes freqIndexes40.
            indexes[i] = freqIndexes40[channelMap[i]];
        }
        return indexes;
    }
}
