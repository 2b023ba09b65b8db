/*
 * Splits 360° into 39 panels over nine 40° chevron sectors: four panels in each sector, except
 * chevrons 2, 5 and 8, which get five, so 6·4 + 3·5 = 39. Example: chevron 2 has panels at 80, 88,
 * 96, 104 and 112.
 */
package com.welbelix.wayfarer.core;

/** Pegasus outer-ring split: every third chevron is followed by five panels, the others by four. */
public final class PegasusPanels {
    private static final double[] CENTERS = new double[39];
    private static final int[] CHEVRONS = new int[9];

    static {
        int slot = 0;
        for (int chevron = 0; chevron < 9; chevron++) {
            CHEVRONS[chevron] = slot;
            int count = chevron % 3 == 2 ? 5 : 4;
            for (int index = 0; index < count; index++) {
                CENTERS[slot++] = chevron * 40.0 + index * 40.0 / count;
            }
        }
        if (slot != 39) throw new IllegalStateException("Pegasus panel count");
    }

    private PegasusPanels() {}

    public static double centerAngle(int slot) { return CENTERS[slot]; }

    /**
     * The last slot wraps to 360, so slot 38, at 352, gives 356.
     */
    public static double boundaryAfter(int slot) {
        return (CENTERS[slot] + (slot + 1 < CENTERS.length ? CENTERS[slot + 1] : 360.0)) / 2.0;
    }

    public static int chevronSlot(int chevron) { return CHEVRONS[chevron]; }
}
