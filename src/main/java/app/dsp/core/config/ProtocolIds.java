/*
 * Each array is a run of consecutive ids from a start id. The runs must not overlap: eqBandIds
 * spans 0x20 to 0x47 for 40 bands, so more than 48 bands would reach gainIds at 0x50.
 */
package app.dsp.core.config;

/**
 * Ids of the DSP parameters in BTService's parameter table. Each array lists one id per channel,
 * band or slot.
 */
public final class ProtocolIds {

    public static final int[] mainVolumeIds = ids(0x01, 1);
    public static final int[] subVolumeIds = ids(0x02, 1);
    public static final int[] balanceFrontIds = ids(0x03, 1);
    public static final int[] balanceRearIds = ids(0x04, 1);
    /** Tone parameters: eight slots. */
    public static final int[] toneIds = ids(0x10, 8);
    public static final int[] eqBandIds = ids(0x20, EqPresets.bandCount);
    /** Per-channel gain. */
    public static final int[] gainIds = ids(0x50, EqPresets.channelCount);
    /** Per-channel router (input assignment). */
    public static final int[] routerIds = ids(0x60, EqPresets.channelCount);

    private ProtocolIds() {
    }

    private static int[] ids(int first, int count) {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            // For example, ids(0x50, 8) gives 0x50 through 0x57.
            ids[i] = first + i;
        }
        return ids;
    }
}
