package com.welbelix.wayfarer.core;

/** Composes the locked Milky Way chevron glow with mid-segment chevron travel. */
public final class MilkyWayDialing {
    private MilkyWayDialing() {}

    /**
     * Sums all nine chevrons whatever the length.
     */
    public static double topLock(int length, double age) {
        double result = 0.0;
        for (int chevron = 0; chevron < 9; chevron++) {
            result += DialingTimeline.lockProgress(length, chevron, age);
        }
        return result;
    }

    public static int litMask(int length, double age) {
        int mask = DialingTimeline.litMask(length, age);
        if (age < 0 || age >= length * 98) return mask;
        // Each chevron gets a 98-tick segment. Example: age 158 gives travel 60, which sets bit 0.
        double travel = age % 98.0;
        if (travel >= 60.0) mask |= 1; // rings arrive at t=60
        return mask;
    }
}
