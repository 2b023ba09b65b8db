/*
 * Drives a 39-panel ring dial over time. Each chevron of a 7-, 8- or 9-symbol address gets a
 * 98-unit segment; during its first 32 units a lit head chases round the ring to the panel slot
 * tied to that chevron's position. The precomputed tables map each chevron to its position angle
 * and target slot. currentIndex, chaseSlot and chaseIntensity build on each other to give the
 * per-slot brightness that brightSlots collects.
 */
package com.welbelix.wayfarer.core;

/** Time-driven 39-panel ring dialing. */
public final class PegasusDialing {
    public static final double FAINT_GLOW = 0.14;

    private PegasusDialing() {}

    /**
     * For each supported length, at index length - 7, the chevron order positions as angles on
     * nine 40° sectors.
     */
    private static final double[][] CHEVRON_ANGLES = { angles(7), angles(8), angles(9) };

    private static double[] angles(int length) {
        int[] order = DialingTimeline.chevronOrder(length);
        double[] result = new double[length];
        for (int index = 0; index < length; index++) result[index] = order[index] * 40.0;
        return result;
    }

    /**
     * The first panel slot of each chevron's sector; dividing the angle by 40 and rounding
     * recovers the position.
     */
    private static final int[][] RETAINED = { retained(7), retained(8), retained(9) };

    private static int[] retained(int length) {
        int[] result = new int[length];
        for (int index = 0; index < length; index++) {
            result[index] = PegasusPanels.chevronSlot((int) Math.round(CHEVRON_ANGLES[length - 7][index] / 40.0));
        }
        return result;
    }

    public static double displayAngle(GateAddress address, double age) {
        if (age < 0.0) return 0.0;
        // 360 / 39. Snapping to (k + 0.5)·step puts the angle on a panel centre. Example: decoded
        // 10 gives rint(0.58) = 1, so the result is 1.5·step ≈ 13.85.
        double step = 9.23076923076923;
        double decoded = DialingTimeline.ringAngle(address, age);
        return (Math.rint(decoded / step - 0.5) + 0.5) * step;
    }

    public static boolean encoded(GateAddress address, int slot, int encodedCount) {
        for (int index = 0; index < Math.min(address.length(), encodedCount); index++) {
            if (address.symbol(index) == slot) return true;
        }
        return false;
    }

    public static int currentIndex(GateAddress address, double age) {
        // Example: age 200 falls in segment 2, and ages outside [0, length·98) give -1.
        return age < 0.0 || age >= address.length() * 98
                ? -1 : (int) (age / 98.0);
    }

    public static int targetSlot(int length, int chevron) {
        return RETAINED[length - 7][chevron];
    }

    public static int chaseSlot(GateAddress address, double age) {
        int index = currentIndex(address, age);
        if (index < 0) return -1;
        int from = index == 0 ? 0 : targetSlot(address.length(), index - 1);
        int to = targetSlot(address.length(), index);
        // Adding 39 forces at least one full lap before the target. Example: from 4 to 0 gives
        // delta = 39 + 35 = 74, and with t = 0.5 the head is at (4 + 37) mod 39 = 2.
        int delta = 39 + Math.floorMod(to - from, 39);
        double t = WormholeTimeline.smooth((age - index * 98) / 32.0);
        // The 1e-7 nudge keeps delta·t from falling just below a whole number through rounding.
        return Math.floorMod(from + (int) Math.floor(delta * t + 1.0e-7), 39);
    }

    public static double chaseIntensity(GateAddress address, int slot, double age) {
        int head = chaseSlot(address, age);
        if (head < 0) return 0.0;
        // The head itself glows at 1. Slots up to three behind it glow at 0.76, 0.52 and 0.28,
        // scaled by a fade driven by segment ages 32 to 40.
        int distance = Math.floorMod(head - slot, 39);
        if (distance == 0) return 1.0;
        if (distance > 3) return 0.0;
        double segmentAge = age - currentIndex(address, age) * 98;
        double fade = 1.0 - WormholeTimeline.smooth((segmentAge - 32.0) / 8.0);
        return (1.0 - distance * 0.24) * fade;
    }

    public static double lockedRotation(int length, int chevron) {
        double panel = PegasusPanels.centerAngle(targetSlot(length, chevron));
        // Wraps the panel angle minus the chevron angle into [-180, 180].
        return Math.IEEEremainder(panel - CHEVRON_ANGLES[length - 7][chevron], 360.0);
    }

    public static boolean docked(GateAddress address, double age) {
        int index = currentIndex(address, age);
        return index >= 0 && age - index * 98 >= 32.0;
    }

    /**
     * A 39-bit mask, hence a long: the target slots of encoded chevrons plus chase slots at or
     * above FAINT_GLOW.
     */
    public static long brightSlots(GateAddress address, int encodedCount, double age) {
        long result = 0L;
        for (int chevron = 0; chevron < Math.min(encodedCount, address.length()); chevron++) {
            result |= 1L << targetSlot(address.length(), chevron);
        }
        if (currentIndex(address, age) >= 0) {
            for (int slot = 0; slot < 39; slot++) {
                if (chaseIntensity(address, slot, age) >= FAINT_GLOW) result |= 1L << slot;
            }
        }
        return result;
    }
}
