/*
 * Scales a compact opening cost by the square of the gate diameter over 17. The result rounds up,
 * and it saturates at Long.MAX_VALUE instead of overflowing.
 */
package com.welbelix.wayfarer.core;

public final class SupergatePowerMath {
    public static final long SYSTEM_OPENING = 100_000_000L;
    public static final long GALAXY_OPENING = 500_000_000L;
    public static final long INTERGALACTIC_OPENING = 1_000_000_000L;

    private SupergatePowerMath() {
    }

    public static long scale(long compactOpening, int diameter) {
        // Non-positive openings return zero before the diameter is checked, so they never throw.
        if (compactOpening <= 0L) {
            return 0L;
        }
        if (diameter <= 17) {
            return compactOpening;
        }
        // Compute ceil(compactOpening * diameter^2 / 289) without materializing the huge -- potentially
        // overflowing -- product; an overflowing result saturates.
        if (diameter > 100) {
            throw new IllegalArgumentException("Unsupported Supergate diameter");
        }
        long factorSquared = (long) diameter * diameter;
        long divisor = 289L;
        // Dividing by 289 first keeps remainder times factorSquared below 288 times 10000, given
        // the cap of 100. For example, 1000 at diameter 34 gives 3*1156 plus
        // ceil(133*1156/289)=532, which is 4000.
        long multiples = compactOpening / divisor;
        long remainder = compactOpening % divisor;
        try {
            long whole = Math.multiplyExact(multiples, factorSquared);
            long fractional = (remainder * factorSquared + divisor - 1L) / divisor;
            return Math.addExact(whole, fractional);
        } catch (ArithmeticException saturated) {
            return Long.MAX_VALUE;
        }
    }
}
