/*
 * Produces the cell lists of square frames and circular rings for Supergate sizes 17 to 100. x is
 * relative to a centre column, and y runs from 0 to size - 1. offset2 is twice the horizontal
 * shift of the centre: 0 for odd sizes and ±1 for even ones, checked before any layout is made.
 * Ring lists are cached per size and offset in a concurrent map, and every returned list is an
 * unmodifiable copy, so callers can share them.
 */
package com.welbelix.wayfarer.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Cell layout of Supergate square frames and rings. */
public final class SupergateLayout {
    public static final int MIN_SIZE = 17;
    public static final int MAX_SIZE = 100;
    public static final int[] RADII = {8, 12, 16, 24, 32};

    /** Fixed ratio of the inner opening radius to the outer ring radius. */
    public static final double INNER_RATIO = 0.7254918831393802;

    public record Cell(int x, int y) {}
    private record Shape(int size, int offset2) {}

    private static final Map<Shape, List<Cell>> RINGS =
            new ConcurrentHashMap<>();

    public static boolean supportedSize(int size) { return size >= MIN_SIZE && size <= MAX_SIZE; }
    /**
     * A radius r means size 2r + 1 with offset 0.
     */
    public static boolean supported(int radius) { return supportedSize(radius * 2 + 1); }

    public static boolean validOffset(int size, int offset2) {
        return supportedSize(size) && (size % 2 == 1 ? offset2 == 0 : Math.abs(offset2) == 1);
    }

    private static void check(int size, int offset2) {
        if (!validOffset(size, offset2)) {
            throw new IllegalArgumentException("Unsupported Supergate size/center");
        }
    }

    public static int left(int size, int offset2) {
        check(size, offset2);
        // Example: size 18 with offset2 1 gives left 8, so the columns run -8..9, centred at x
        // 0.5.
        return (size - 1 - offset2) / 2;
    }

    public static List<Cell> square(int radius) { return squareSize(radius * 2 + 1, 0); }

    public static List<Cell> ring(int radius) { return ringSize(radius * 2 + 1, 0); }

    public static List<Cell> squareSize(int size, int offset2) {
        check(size, offset2);
        int left = left(size, offset2), right = size - 1 - left;
        List<Cell> result = new ArrayList<>();
        for (int x = -left; x <= right; x++) {
            // The top and bottom rows include the corners, so the side columns cover only rows
            // 1..size-2 and no cell repeats; a frame holds 4·(size - 1) cells.
            result.add(new Cell(x, 0)); result.add(new Cell(x, size - 1));
        }
        for (int y = 1; y < size - 1; y++) {
            result.add(new Cell(-left, y)); result.add(new Cell(right, y));
        }
        return List.copyOf(result);
    }

    public static List<Cell> ringSize(int size, int offset2) {
        check(size, offset2);
        return RINGS.computeIfAbsent(new Shape(size, offset2), shape -> {
            int left = left(size, offset2), right = size - 1 - left;
            double centerY = (size - 1) / 2.0, centerX = offset2 / 2.0;
            // Example for size 17: centre row 8, outer 8.5, inner 8·0.7255 - 0.5 ≈ 5.30. Cells
            // whose distance from the centre lies in that band form the ring.
            double outer = size / 2.0, inner = centerY * INNER_RATIO - 0.5;
            List<Cell> result = new ArrayList<>();
            for (int y = 0; y < size; y++) for (int x = -left; x <= right; x++) {
                double distance = Math.hypot(x - centerX, y - centerY);
                if (distance <= outer && distance >= inner) result.add(new Cell(x, y));
            }
            return List.copyOf(result);
        });
    }

    private SupergateLayout() {}
}
