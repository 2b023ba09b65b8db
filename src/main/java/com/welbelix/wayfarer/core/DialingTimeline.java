/*
 * Converts elapsed ticks of a mechanical dial into what the gate shows: how many chevrons are lit
 * or locked, each chevron's lock motion, which chevron sound is due and the ring angle. Each
 * symbol gets a 98-tick period: the ring turns for 32 ticks, the chevron opens until tick 60,
 * shuts until 88, then pauses. The order arrays map each dial step to a chevron slot, and the
 * homing and cancel helpers ease the ring back to an upright angle.
 */
package com.welbelix.wayfarer.core;

public final class DialingTimeline {
    /**
     * Derived ticks: open at 32, shut at 60, lock at 88, a 98-tick period per symbol, and 40 ticks
     * for a cancel.
     */
    public static final int CHEVRON_OPEN_TICKS = 28, RING_MOVE_TICKS = 32, CHEVRON_SHUT_TICKS = 28,
            POST_LOCK_PAUSE_TICKS = 10, OPENING_SOUND_LEAD_TICKS = 30,
            CHEVRON_SNAP_TICKS = 3, CHEVRON_OPEN_TICK = RING_MOVE_TICKS,
            CHEVRON_SHUT_TICK = CHEVRON_OPEN_TICK + CHEVRON_OPEN_TICKS,
            CHEVRON_LOCK_TICK = CHEVRON_SHUT_TICK + CHEVRON_SHUT_TICKS,
            TICKS_PER_SYMBOL = CHEVRON_LOCK_TICK + POST_LOCK_PAUSE_TICKS,
            HOME_TICKS = 32, CANCEL_RELEASE_TICKS = 8, CANCEL_TICKS = CANCEL_RELEASE_TICKS + HOME_TICKS;

    /**
     * Slot of the chevron lit at each step; the last step always lights slot 0.
     */
    private static final int[] SEVEN = {1, 2, 3, 6, 7, 8, 0};
    private static final int[] EIGHT = {1, 2, 3, 6, 7, 8, 4, 0};
    private static final int[] NINE = {1, 2, 3, 6, 7, 8, 4, 5, 0};

    private DialingTimeline() {}

    public static int[] chevronOrder(int length) {
        return switch (length) {
            // Clones so callers cannot alter the shared order arrays.
            case 7 -> SEVEN.clone();
            case 8 -> EIGHT.clone();
            case 9 -> NINE.clone();
            default -> throw new IllegalArgumentException("Unsupported address length");
        };
    }

    private static int countAt(int length, double elapsed, int tick) {
        if (!GateAddress.validLength(length)) throw new IllegalArgumentException("Unsupported address length");
        // Counts chevrons past the given offset: with the lock tick 88, elapsed 88 gives 1 and 186
        // gives 2, capped at length.
        return elapsed < tick ? 0 : (int) Math.min(length, 1 + Math.floor((elapsed - tick) / TICKS_PER_SYMBOL));
    }

    public static int lockedCount(int length, double elapsed) { return countAt(length, elapsed, CHEVRON_LOCK_TICK); }

    private static int mask(int length, int count) {
        int result = 0;
        int[] order = chevronOrder(length);
        for (int i = 0; i < count; i++) result |= 1 << order[i];
        return result;
    }

    public static int lockedMask(int length, double elapsed) { return mask(length, lockedCount(length, elapsed)); }
    /**
     * Chevrons count as lit from the shut tick, 28 ticks before they count as locked.
     */
    public static int litMask(int length, double elapsed) { return mask(length, countAt(length, elapsed, CHEVRON_SHUT_TICK)); }

    private static double smooth(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        return value * value * (3.0 - 2.0 * value);
    }

    public static double lockProgress(int length, int slot, double elapsed) {
        int[] order = chevronOrder(length);
        for (int i = 0; i < order.length; i++) {
            if (order[i] != slot) continue;
            // Negative values move the chevron in: it snaps to -1 within 3 ticks of opening, holds
            // until tick 60, then snaps back to 0 by tick 63; a slot absent from the order stays
            // at 0.
            double local = elapsed - i * TICKS_PER_SYMBOL;
            if (local < CHEVRON_OPEN_TICK) return 0.0;
            if (local < CHEVRON_SHUT_TICK) return -smooth((local - CHEVRON_OPEN_TICK) / CHEVRON_SNAP_TICKS);
            if (local < CHEVRON_LOCK_TICK) return smooth((local - CHEVRON_SHUT_TICK) / CHEVRON_SNAP_TICKS) - 1.0;
            return 0.0;
        }
        return 0.0;
    }

    /** Returns consecutive chevron sounds: even for opening, odd for shutting. */
    public static int chevronSoundEvent(int length, double elapsed) {
        if (!GateAddress.validLength(length)) throw new IllegalArgumentException("Unsupported address length");
        // The negated test also returns -1 for NaN.
        if (!(elapsed >= CHEVRON_OPEN_TICK)) return -1;
        int chevron = (int) Math.min(length - 1, Math.floor(elapsed / TICKS_PER_SYMBOL));
        double local = elapsed - chevron * TICKS_PER_SYMBOL;
        // During the first 32 ticks of a period the latest event is still the previous chevron's
        // shut: elapsed 100 gives event 1, elapsed 130 gives event 2.
        return local < CHEVRON_OPEN_TICK ? chevron * 2 - 1
                : chevron * 2 + (local < CHEVRON_SHUT_TICK ? 0 : 1);
    }

    public static int chevronSoundTick(int event) {
        if (event < 0) throw new IllegalArgumentException("Invalid sound event");
        // Inverse of chevronSoundEvent: event 3 starts at 98 + 60 = 158.
        return (event / 2) * TICKS_PER_SYMBOL
                + ((event & 1) == 0 ? CHEVRON_OPEN_TICK : CHEVRON_SHUT_TICK);
    }

    /** Tick at which the opening sound starts, after all symbols have been dialled. */
    public static int openingSoundTick(int length) {
        if (!GateAddress.validLength(length)) throw new IllegalArgumentException("Unsupported address length");
        return length * TICKS_PER_SYMBOL;
    }

    public static int openingTick(int length) {
        return openingSoundTick(length) + OPENING_SOUND_LEAD_TICKS;
    }

    /** True while the ring rotates toward the next symbol of the sequence. */
    public static boolean ringMoving(int length, double elapsed) {
        return GateAddress.validLength(length) && elapsed >= 0
                && elapsed < length * TICKS_PER_SYMBOL
                && elapsed % TICKS_PER_SYMBOL < RING_MOVE_TICKS;
    }

    /** Returns the ring to the nearest upright orientation. */
    public static double homeAngle(GateAddress address, double elapsed) {
        double start = ringAngle(address, address.length() * TICKS_PER_SYMBOL);
        // Rounds to the nearest whole turn, so the ring settles upright at the closest multiple of
        // 360.
        double target = Math.rint(start / 360.0) * 360.0;
        return start + (target - start) * smooth(elapsed / RING_MOVE_TICKS);
    }

    /** Returns the ring from the angle reached when the dial was cancelled. */
    public static double cancelRingAngle(GateAddress address, double startElapsed, double elapsed) {
        double start = ringAngle(address, startElapsed);
        double target = Math.rint(start / 360.0) * 360.0;
        // smooth clamps values below zero, so the ring holds still for the first 8 ticks while the
        // lights fade.
        return start + (target - start) * smooth((elapsed - CANCEL_RELEASE_TICKS) / RING_MOVE_TICKS);
    }

    public static double cancelLockProgress(int length, int slot, double startElapsed, double elapsed) {
        return lockProgress(length, slot, startElapsed) * cancelLightFade(elapsed);
    }

    public static double cancelLightFade(double elapsed) {
        return 1.0 - smooth(elapsed / CANCEL_RELEASE_TICKS);
    }

    public static boolean cancelReturning(double elapsed) {
        return elapsed >= CANCEL_RELEASE_TICKS && elapsed < CANCEL_TICKS;
    }

    public static boolean returning(double elapsed) { return elapsed >= 0 && elapsed < HOME_TICKS; }

    public static double ringAngle(GateAddress address, double elapsed) {
        elapsed = Math.max(0.0, Math.min(address.length() * TICKS_PER_SYMBOL, elapsed));
        double angle = 0.0;
        for (int i = 0; i < address.length(); i++) {
            double target = GateSymbols.ringTarget(address.symbol(i));
            // Delta is normalised to 0..360; odd steps turn the ring backward and even steps
            // forward by at least 30 degrees, adding a full turn when the target is closer, so an
            // odd step onto the current angle makes a full backward turn.
            double delta = ((target - angle) % 360.0 + 360.0) % 360.0;
            if ((i & 1) != 0) delta -= 360.0;
            else if (delta < 30.0) delta += 360.0;
            double move = Math.max(0.0, Math.min(1.0,
                    (elapsed - i * TICKS_PER_SYMBOL) / RING_MOVE_TICKS));
            // Only the step in progress is eased; finished steps add their full delta.
            if (move < 1.0) return angle + delta * smooth(move);
            angle += delta;
        }
        return angle;
    }
}
