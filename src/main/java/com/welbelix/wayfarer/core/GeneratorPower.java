/*
 * Tracks stored energy, a fuel burn countdown and a per-tick export budget. ignite starts a burn,
 * and each generate call during a burn adds RATE and uses one burn tick. extract draws at most
 * OUTPUT in total across all calls that share a tick number.
 */
package com.welbelix.wayfarer.core;

/** Bounded burn and per-tick output state for the generator. */
public final class GeneratorPower {
    public static final int CAPACITY = 100_000;
    public static final int RATE = 40;
    public static final int OUTPUT = 200;

    private int energy;
    private int burn;
    private int total;
    private int exported;
    private long outputTick = Long.MIN_VALUE;

    public int energy() { return energy; }

    public int burn() { return burn; }

    public int total() { return total; }

    public boolean needsFuel(boolean paused) {
        return !paused && burn == 0 && energy <= CAPACITY - RATE;
    }

    public void ignite(int ticks) {
        if (burn != 0 || ticks <= 0)
            throw new IllegalArgumentException("Invalid fuel ignition");
        total = ticks;
        burn = ticks;
    }

    public boolean generate(boolean paused) {
        // Generation holds, without using burn time, once another RATE would exceed CAPACITY, so
        // energy never passes CAPACITY.
        if (paused || burn <= 0 || energy > CAPACITY - RATE) return false;
        energy += RATE;
        burn--;
        return true;
    }

    private void updateBudget(long tick) {
        if (tick != outputTick) {
            outputTick = tick;
            exported = 0;
        }
    }

    public int extract(int requested, boolean simulate, long tick) {
        updateBudget(tick);
        // With energy 150 and 100 already exported this tick, a request for 500 yields min(500,
        // min(150, 100)) = 100. A simulated call reports that amount without spending it.
        int actual = Math.min(Math.max(0, requested), Math.min(energy, OUTPUT - exported));
        if (!simulate) {
            energy -= actual;
            exported += actual;
        }
        return actual;
    }

    public void restore(int e, int remaining, int duration) {
        // Clamps saved values into range and resets the budget, so the next extract starts with a
        // full tick allowance.
        energy = Math.clamp(e, 0, CAPACITY);
        total = Math.max(0, duration);
        burn = Math.clamp(remaining, 0, total);
        exported = 0;
        outputTick = Long.MIN_VALUE;
    }
}
