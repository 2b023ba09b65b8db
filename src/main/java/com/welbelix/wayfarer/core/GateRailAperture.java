/*
 * Decides which grid cells lie inside a circular opening and maps cells from one opening's centre
 * to another's.
 */
package com.welbelix.wayfarer.core;

/** Circular aperture on the gate rail grid. */
public record GateRailAperture(double centerU, double centerY, double radius) {
    public boolean contains(int col, int row) {
        if (!Double.isFinite(centerU) || !Double.isFinite(centerY)
                || !Double.isFinite(radius) || radius <= 0.0) return false;

        // Uses the cell corner farthest from the centre: a cell spans col ± 0.5 across and row to
        // row + 0.125 up, and counts only if that corner lies within the radius plus a tiny
        // tolerance.
        double du = Math.max(Math.abs(col - 0.5 - centerU), Math.abs(col + 0.5 - centerU));
        double dy = Math.max(Math.abs(row - centerY), Math.abs(row + 0.125 - centerY));
        return du * du + dy * dy <= radius * radius + 1.0e-8;
    }

    public int minU() { return (int) Math.ceil(centerU - radius + 0.5); }
    public int maxU() { return (int) Math.floor(centerU + radius - 0.5); }
    public int minV() { return Math.max(0, (int) Math.ceil(centerY - radius)); }
    public int maxV() { return Math.min(100, (int) Math.floor(centerY + radius - 0.125)); }

    /** Mirrors a column's offset from the source centre onto the destination centre. */
    public static int destinationU(double sourceU, double destinationU, int sourceCol) {
        // Mirrors horizontally: with source 10 and destination 20, column 12 maps to 18.
        return (int) Math.round(sourceU + destinationU - sourceCol);
    }

    public static int destinationV(double sourceY, double destinationY, int sourceRow) {
        return sourceRow + (int) Math.round(destinationY - sourceY);
    }
}
