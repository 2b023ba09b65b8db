package com.welbelix.wayfarer.core;

public final class GateSymbols {
    /** Keys on the inner ring of the DHD. */
    public static final int DHD_INNER_KEYS = 19;
    public static final int DHD_OUTER_KEYS = 20;
    /** Current save format version of DHD keys. */
    public static final int SAVE_VERSION = 1;

    private GateSymbols() {}

    /** Centre angle of the symbol in one 360/39 degree ring cell. */
    public static double ringTarget(int symbol) {
        // For example, symbol 0 maps to about 4.6 degrees.
        if (symbol < 0 || symbol >= GateAddress.SYMBOL_COUNT) throw new IllegalArgumentException("Unknown gate symbol");
        return (symbol + 0.5) * 360.0 / GateAddress.SYMBOL_COUNT;
    }

    /** Upgrades keys saved before SAVE_VERSION; an invalid old save yields {-1}. */
    public static int[] loadDhdKeys(int[] saved, boolean asgard, int version) {
        int[] keys = saved.clone();
        if (version >= SAVE_VERSION) return keys;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] < 0 || keys[i] >= (asgard ? 36 : 38)) return new int[] {-1};
            if (!asgard && keys[i] >= 12) keys[i]++;
        }
        return keys;
    }
}
