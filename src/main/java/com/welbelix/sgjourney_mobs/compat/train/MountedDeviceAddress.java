/*
 * Maps a slot number to a fixed 1024-block-spaced plot base far out on positive x and z, and
 * checks whether positions fall within a plot's local bounds or the reserved region.
 */
package com.welbelix.sgjourney_mobs.compat.train;

import net.minecraft.core.BlockPos;

/**
 * Fixed coordinate namespace: each slot selects one plot, spaced 1024 blocks apart
 * on x and z, far out in the world.
 */
public final class MountedDeviceAddress {
    private MountedDeviceAddress() {}

    /**
     * Slots 0 to 16383 fill a 128 by 128 grid, with the low 7 bits as the x column and the rest as
     * the z row. For example, slot 130 gives column 2 and row 1, which puts the base at x
     * 30_502_048 and z 30_501_024.
     */
    public static BlockPos base(int slot) {
        if (slot < 0 || slot >= 128 * 128) throw new IllegalArgumentException("Mounted device capacity");
        return new BlockPos(30_500_000 + (slot & 127) * 1024, 0, 30_500_000 + (slot >> 7) * 1024);
    }

    /**
     * The long casts keep Math.abs correct for Integer.MIN_VALUE, which would otherwise stay
     * negative and pass the check.
     */
    public static boolean validLocal(BlockPos local) {
        return Math.abs((long) local.getX()) <= 255L &&
            Math.abs((long) local.getZ()) <= 255L && Math.abs((long) local.getY()) <= 511L;
    }

    /**
     * x and z are measured from the base and must be within ±255; y is compared directly, matching
     * the y of 0 that base gives.
     */
    public static boolean inside(BlockPos base, BlockPos world) {
        return !((long) world.getX() - base.getX() < -255L || (long) world.getX() - base.getX() > 255L ||
            (long) world.getZ() - base.getZ() < -255L || (long) world.getZ() - base.getZ() > 255L ||
            (long) world.getY() < -511L || (long) world.getY() > 511L);
    }

    /**
     * Every base from base() lies at 30_500_000 or more on both axes, so all plots fall inside
     * this region.
     */
    public static boolean reserved(BlockPos position) {
        return position.getX() > 30_400_000 && position.getZ() > 30_400_000;
    }
}
