/*
 * Converts block positions to ring-compensated world positions through RingDiscovery and uses them
 * for horizontal squared DHD distances and an eight-block player check. Lookup failures, including
 * LinkageError from missing classes, turn into null, infinity or false, so callers treat them as
 * out of range.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.rings.RingDiscovery;
import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;
import com.welbelix.wayfarer.core.SupergateDhdRange;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Ring-aware distance queries for supergate DHD association and validation. */
public final class SupergateDhdSpace {
    private SupergateDhdSpace() {}

    /**
     * Null for a null level or a failed lookup.
     */
    static Vec3 position(Level level, BlockPos pos) {
        if (level == null) return null;
        try {
            return RingDiscovery.world(level, pos);
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Uses only x and z; infinity when either position is unavailable, which fails every range
     * check.
     */
    static double distance(Level level, BlockPos from, BlockPos to) {
        Vec3 fromPos = position(level, from);
        Vec3 toPos = position(level, to);
        return fromPos == null || toPos == null ? Double.POSITIVE_INFINITY
                : SupergateDhdRange.distanceSquared(fromPos.x, fromPos.z, toPos.x, toPos.z);
    }

    /** Whether the player is within 8 blocks of the position, measured in ring-compensated world space. */
    public static boolean playerNear(Player player, Level level, BlockPos pos) {
        // Players in another level are never near.
        if (player.level() != level) return false;
        Vec3 target = position(level, pos);
        if (target == null) return false;
        try {
            return SableRingSpace.world(player).distanceToSqr(target) <= 64.0D;
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }
}
