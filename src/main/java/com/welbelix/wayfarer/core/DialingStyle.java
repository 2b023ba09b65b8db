/*
 * Supplies dialing timing and helpers: direct dialing opens at a fixed tick, mechanical dialing
 * follows DialingTimeline, mask marks the chevrons lit so far, and preview pads a partial key
 * sequence into a valid address.
 */
package com.welbelix.wayfarer.core;

/** Selects between the direct and the mechanical dialing sequence. */
public enum DialingStyle {
    DIRECT,
    MECHANICAL;

    public static final int INCOMING_TICKS = 108;

    public int openingTick(int length) {
        // Direct dialing opens at tick 30 for any length; a 7-symbol mechanical dial opens at 7 ×
        // 98 + 30 = 716.
        return this == DIRECT ? 30 : DialingTimeline.openingTick(length);
    }

    public int openingSoundTick(int length) {
        return openingTick(length) - DialingTimeline.OPENING_SOUND_LEAD_TICKS;
    }

    public static DialingStyle saved(String value) {
        try { return DialingStyle.valueOf(value); }
        catch (IllegalArgumentException ignored) { return MECHANICAL; }
    }

    public static int mask(int length, int count) {
        int result = 0;
        int[] order = DialingTimeline.chevronOrder(length);
        // Count is clamped to 0..length; for length 7 and count 3, slots 1, 2 and 3 give mask 14.
        for (int i = 0; i < Math.min(Math.max(0, count), length); i++) result |= 1 << order[i];
        return result;
    }

    public static GateAddress preview(int[] keys) {
        if (keys.length == 0 || keys.length > 9) throw new IllegalArgumentException("Invalid symbol count");
        boolean[] used = new boolean[GateAddress.SYMBOL_COUNT];
        for (int i = 0; i < keys.length; i++) {
            int symbol = keys[i];
            if (symbol < 0 || symbol >= used.length || used[symbol]
                    || (symbol == GateAddress.ORIGIN && i != keys.length - 1)) throw new IllegalArgumentException("Invalid symbol");
            used[symbol] = true;
        }
        boolean committed = keys[keys.length - 1] == GateAddress.ORIGIN;
        // An uncommitted sequence is padded to at least seven symbols including the origin; nine
        // keys without the origin would need ten and are rejected.
        int total = committed ? keys.length : Math.max(7, keys.length + 1);
        if (!GateAddress.validLength(total)) throw new IllegalArgumentException("Incomplete address");

        int[] preview = new int[total];
        System.arraycopy(keys, 0, preview, 0, keys.length);

        // Fills the open slots before the origin with the smallest unused symbols from 1 upward,
        // so keys {5, 1} become {5, 1, 2, 3, 4, 6, 0}.
        for (int i = keys.length, search = 1; i < total - 1; i++) {
            while (used[search]) search++;
            preview[i] = search;
            used[search++] = true;
        }
        preview[preview.length - 1] = GateAddress.ORIGIN;
        return new GateAddress(preview);
    }
}
