/*
 * Lists the DHD presentation styles, each with a fixed numeric id and an asset name; fromId is the
 * inverse of id() and throws for any id outside 0 to 3.
 */
package com.welbelix.wayfarer.core;

/** Presentation styles of the DHD. */
public enum DhdStyle {
    MILKY_WAY(0, "milky_way"),
    ASGARD(1, "asgard"),
    PEGASUS(2, "pegasus"),
    PUDDLE_JUMPER(3, "puddle_jumper");

    private final int id;
    private final String asset;

    DhdStyle(int id, String asset) {
        this.id = id;
        this.asset = asset;
    }

    public int id() { return id; }
    public String assetName() { return asset; }

    public static DhdStyle fromId(int id) {
        return switch (id) {
            case 0 -> MILKY_WAY;
            case 1 -> ASGARD;
            case 2 -> PEGASUS;
            case 3 -> PUDDLE_JUMPER;
            default -> throw new IllegalArgumentException("Unknown DHD style: " + id);
        };
    }

    public boolean accepts(boolean milkyWaySymbol, boolean pegasusSymbol, boolean ancientSymbol) {
        return true;
    }
}
