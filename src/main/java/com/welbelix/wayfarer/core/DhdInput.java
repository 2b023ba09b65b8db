/*
 * Collects DHD key presses into a sequence that only ever holds a valid address prefix: each push
 * is checked against range, duplicates and where the origin may go, and a rejected key leaves the
 * state unchanged. snapshot and load round-trip the sequence, and complete reports when the origin
 * has closed a 7-, 8- or 9-key address.
 */
package com.welbelix.wayfarer.core;

import java.util.Arrays;

/** Builds a DHD chevron sequence without allowing invalid inner/final combinations. */
public final class DhdInput {
    private final int symbols;
    private final int[] keys = new int[9];
    private int count;

    public DhdInput(int symbols) {
        if (symbols < 2 || symbols > 64) throw new IllegalArgumentException();
        this.symbols = symbols;
    }

    public int size() { return count; }
    public int get(int index) { return index >= 0 && index < count ? keys[index] : -1; }

    public boolean push(int symbol) {
        if (symbol < 0 || symbol >= symbols || count >= keys.length
                || (count > 0 && keys[count - 1] == GateAddress.ORIGIN)) return false;
        // The origin may only be the 7th, 8th or 9th key, and once it is in place the check above
        // blocks every later key.
        if (symbol == GateAddress.ORIGIN && (count < 6 || count > 8)) return false;
        if (count == 8 && symbol != GateAddress.ORIGIN) return false;
        for (int i = 0; i < count; i++) if (keys[i] == symbol) return false;
        keys[count++] = symbol;
        return true;
    }

    public void back() {
        if (count > 0) keys[--count] = GateAddress.ORIGIN;
    }

    public void clear() {
        Arrays.fill(keys, GateAddress.ORIGIN);
        count = 0;
    }

    public int[] snapshot() { return Arrays.copyOf(keys, count); }

    /** Restores a saved sequence; an invalid save leaves the input cleared. */
    public void load(int[] saved) {
        clear();
        if (saved.length > keys.length) return;
        // Any rejected symbol clears the whole input, so a partly valid save is never kept.
        for (int symbol : saved) if (!push(symbol)) { clear(); return; }
    }

    public boolean complete() {
        return GateAddress.validLength(count) && keys[count - 1] == GateAddress.ORIGIN;
    }
}
