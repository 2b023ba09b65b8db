/*
 * Pure tick-based timing for a wormhole effect: phase maps an age and a closing age to a lifecycle
 * stage, and the other functions turn the same two inputs into 0-to-1 weights for radius, opacity,
 * the kawoosh burst and settling. A negative closingAge means not closing, and from CLOSING_TICKS
 * on the result is OFF. Every curve is eased through smooth, so callers keep no state.
 */
package com.welbelix.wayfarer.core;

public final class WormholeTimeline {
    public static final int FORMING_TICKS = 4;
    public static final int KAWOOSH_TICKS = 60;
    public static final int SETTLING_TICKS = 20;
    public static final int CLOSING_TICKS = 16;

    public static final int KAWOOSH_START_TICK = 0;
    /**
     * Equals KAWOOSH_TICKS plus SETTLING_TICKS, so the KAWOOSH phase ends at tick 60.
     */
    public static final int OPENING_TICKS = 80;

    private WormholeTimeline() {}

    public enum Phase { OFF, FORMING, KAWOOSH, SETTLING, IDLE, CLOSING }

    public static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    public static double smooth(double t) {
        t = clamp(t);
        // Smoothstep; the clamp makes inputs outside 0 to 1 return exactly 0 or 1, and smooth(0.5)
        // is 0.5.
        return t * t * (3.0D - 2.0D * t);
    }

    public static Phase phase(double age, double closingAge) {
        if (age < 0.0D) return Phase.OFF;
        // Closing checks come before age checks, so closing overrides FORMING or KAWOOSH.
        if (closingAge >= CLOSING_TICKS) return Phase.OFF;
        if (closingAge >= 0.0D) return Phase.CLOSING;
        if (age < FORMING_TICKS) return Phase.FORMING;
        if (age < OPENING_TICKS - SETTLING_TICKS) return Phase.KAWOOSH;
        if (age < OPENING_TICKS) return Phase.SETTLING;
        return Phase.IDLE;
    }

    public static double radiusScale(double age, double closingAge) {
        if (phase(age, closingAge) == Phase.OFF) return 0.0D;
        double entry = smooth(age / FORMING_TICKS);
        // At closingAge 8 with age past 4, this is 1 times (1 - 0.5), giving 0.5.
        return closingAge < 0.0D ? entry : entry * (1.0D - smooth(closingAge / CLOSING_TICKS));
    }

    public static double opacity(double age, double closingAge) {
        if (phase(age, closingAge) == Phase.OFF) return 0.0D;
        return closingAge < 0.0D ? 1.0D : 1.0D - smooth(closingAge / CLOSING_TICKS);
    }

    public static double kawoosh(double age, double closingAge) {
        if (closingAge >= 0.0D) return 0.0D;
        double localAge = age - KAWOOSH_START_TICK;
        if (localAge < 0.0D || localAge >= KAWOOSH_TICKS) return 0.0D;
        // Map the kawoosh window onto a 40-step profile: rise to 13, hold to 18, fall over the last 22.
        double t = localAge * 40.0D / KAWOOSH_TICKS;
        // t hits 13 at tick 19.5 and the hold ends at tick 27.
        if (t < 13.0D) return smooth(t / 13.0D);
        if (t < 18.0D) return 1.0D;
        return 1.0D - smooth((t - 18.0D) / 22.0D);
    }

    /** Smoothstep ramp that reaches 1 once the amount hits 0.18. */
    public static double burstBlend(double amount) {
        return smooth(clamp(amount) / 0.18D);
    }

    /** Smoothstep ramp that reaches 1 once the amount hits 0.30. */
    public static double burstMorph(double amount) {
        return smooth(clamp(amount) / 0.30D);
    }

    public static double settling(double age) {
        if (age < 0.0D) return 0.0D;
        if (age < KAWOOSH_START_TICK + KAWOOSH_TICKS) return 1.0D;
        // Ignores closingAge; at tick 70 this gives 1 - smooth(0.5) = 0.5, and from tick 80 it
        // stays 0.
        return 1.0D - smooth((age - KAWOOSH_START_TICK - KAWOOSH_TICKS) / SETTLING_TICKS);
    }
}
