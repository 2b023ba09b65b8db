/*
 * Validates and holds a gate address, copying the input array on construction and on every read of
 * the whole array so the symbols cannot change afterward; validLength is the shared 7-, 8- or
 * 9-symbol rule used by the dialing classes.
 */
package com.welbelix.wayfarer.core;

import java.util.Arrays;

/**
 * Immutable gate address of 7, 8 or 9 symbols.
 * Destination symbols are distinct and non-zero; the final symbol is origin (0).
 */
public final class GateAddress {
    /**
     * Symbols run from 0 to 38, where 0 is the origin and may only appear in the last position.
     */
    public static final int SYMBOL_COUNT = 39;
    public static final int ORIGIN = 0;

    private final int[] symbols;

    public GateAddress(int... symbols) {
        if (!validLength(symbols.length)) {
            throw new IllegalArgumentException("Address must contain 7, 8 or 9 symbols");
        }
        if (symbols[symbols.length - 1] != ORIGIN) {
            throw new IllegalArgumentException("Final symbol must be origin (0)");
        }

        boolean[] seen = new boolean[SYMBOL_COUNT];
        for (int i = 0; i < symbols.length - 1; i++) {
            int symbol = symbols[i];
            if (symbol <= 0 || symbol >= SYMBOL_COUNT || seen[symbol]) {
                throw new IllegalArgumentException("Destination symbols must be distinct values 1..38");
            }
            seen[symbol] = true;
        }

        this.symbols = symbols.clone();
    }

    public static boolean validLength(int length) {
        return length == 7 || length == 8 || length == 9;
    }

    public int length() { return symbols.length; }

    public int symbol(int index) { return symbols[index]; }

    public int[] symbols() { return symbols.clone(); }

    public static GateAddress demo(int length) {
        if (!validLength(length)) throw new IllegalArgumentException("Unsupported address length");
        int[] source = {3, 11, 7, 24, 15, 29, 19, 32};
        // copyOf truncates the fixed list, or pads it with a 0 for length 9, before the last slot
        // becomes the origin; length 7 gives {3, 11, 7, 24, 15, 29, 0}.
        int[] result = Arrays.copyOf(source, length);
        result[length - 1] = ORIGIN;
        return new GateAddress(result);
    }
}
