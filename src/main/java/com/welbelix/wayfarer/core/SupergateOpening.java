/*
 * Opening size and placement for a validated Supergate size: the radius is half the diameter times
 * INNER_RATIO, the centre height is half the diameter, and the lateral offset is half of offset2.
 */
package com.welbelix.wayfarer.core;

/** Opening geometry of a Supergate. */
public record SupergateOpening(
        int diameter, int offset2, double radius, double centerHeight, double lateralOffset) {

    public static SupergateOpening create(int diameter, int offset2) {
        if (!SupergateLayout.validOffset(diameter, offset2)) {
            throw new IllegalArgumentException("Invalid Supergate geometry");
        }
        return new SupergateOpening(
                diameter,
                offset2,
                diameter * 0.5 * SupergateLayout.INNER_RATIO,
                diameter * 0.5,
                offset2 * 0.5);
    }

    /**
     * Passes only when both heights are finite, the previous one is above zero, and the current
     * one has not dropped by more than 1e-7; for example, 0.5 to 0.49 fails.
     */
    public static boolean permits(double previousY, double currentY) {
        return Double.isFinite(previousY)
                && Double.isFinite(currentY)
                && previousY > 0.0
                && currentY + 1.0e-7 >= previousY;
    }
}
