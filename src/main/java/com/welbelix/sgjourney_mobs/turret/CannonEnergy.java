/*
 * Limits input per tick by remembering the last tick that accepted energy and how much it took.
 * For example, within one tick a first offer of 15000 is fully accepted, a second offer of 15000
 * is cut to 5000, and on the next tick the count starts again from zero. Simulated calls are
 * capped the same way but record nothing.
 */
package com.welbelix.sgjourney_mobs.turret;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.povstalec.sgjourney.common.capabilities.SGJourneyEnergy;

/**
 * Energy buffer for the cannon. It accepts input only while active, limits the
 * input per game tick and declares no output.
 */
public final class CannonEnergy extends SGJourneyEnergy {
    public static final int CAPACITY = 200000;
    public static final int INPUT_PER_TICK = 20000;
    private final LongSupplier clock; private final BooleanSupplier active;
    /**
     * inputTick starts at Long.MIN_VALUE so the first call finds no earlier input to count.
     */
    private final Runnable changed; private long inputTick = Long.MIN_VALUE, received;
    public CannonEnergy(LongSupplier clock, BooleanSupplier active, Runnable changed) {
        super(CAPACITY, INPUT_PER_TICK, 0);
        this.clock = clock; this.active = active; this.changed = changed;
    }

    @Override public boolean canReceive() { return active.getAsBoolean() && super.canReceive(); }
    @Override public long receiveLongEnergy(long maxReceive, boolean simulate) {
        if (maxReceive <= 0 || !canReceive()) return 0;
        long now = clock.getAsLong(), used = now == inputTick ? received : 0;
        long allowed = Math.min(maxReceive, Math.max(0L, INPUT_PER_TICK - used));
        long accepted = super.receiveLongEnergy(allowed, simulate);
        if (!simulate && accepted > 0) { inputTick = now; received = used + accepted; }
        return accepted;
    }
    /**
     * Out-of-range values are clamped to 0..CAPACITY before being stored.
     */
    @Override public long setEnergy(long energy) { return super.setEnergy(Math.max(0L, Math.min(CAPACITY, energy))); }
    @Override public void onEnergyChanged(long delta, boolean simulate) {
        if (!simulate && delta != 0) changed.run();
    }
}
