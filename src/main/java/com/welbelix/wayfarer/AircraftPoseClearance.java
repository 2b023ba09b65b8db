/*
 * Decides whether a player who arrived on a tracked body may take a standing or crouching pose,
 * checking the pose box against world blocks and a sub-level fall helper. arrived records the
 * body's UUID for each player in a weakly keyed, synchronized map. allow requires that the player
 * is still tracked by that same body, that the body is not removed, and that fits passes. Any
 * reflective or runtime failure makes allow return false and logs one warning.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

public final class AircraftPoseClearance {
    /**
     * Amount the box's bottom is raised in fits, so contact exactly at the feet is not tested as a
     * collision.
     */
    private static final double FOOT_TOLERANCE = 1.0 / 128.0;
    /**
     * Weak keys let a player's entry go once nothing else references the player; the wrapper
     * guards access from several threads.
     */
    private static final Map<Player, UUID> ARRIVED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Set after the first failure so later failures return false without logging again.
     */
    private static boolean warned;

    private AircraftPoseClearance() {
    }

    static void arrived(Entity entity, UUID body) {
        if (entity instanceof Player player) ARRIVED.put(player, body);
    }

    public static boolean allow(Player player, Pose pose) {
        UUID body = ARRIVED.get(player);
        // Only crouching and standing are considered, and passengers and spectators are always
        // refused here.
        if (body == null || pose != Pose.CROUCHING && pose != Pose.STANDING || player.isPassenger() || player.isSpectator()) return false;
        try {
            Object tracked = SableRingSpace.tracking(player);
            // The isRemoved result is cast to Boolean, so a wrong or null result ends in the
            // RuntimeException handler below.
            if (tracked == null || !body.equals(SableAccess.call(tracked, "getUniqueId")) || (Boolean) SableAccess.call(tracked, "isRemoved")) return false;
            // Shrinking by 1.0E-7 on every side keeps faces that merely touch from counting as
            // overlaps.
            AABB candidate = player.getDimensions(pose).makeBoundingBox(player.position()).deflate(1.0E-7);
            return fits(candidate, box -> {
                if (!player.level().noCollision(player, box)) return false;
                try {
                    // The box counts as clear only when the helper returns null; a reflective
                    // failure here is rethrown unchecked so the outer handler catches it.
                    return SableAccess.call(SableAccess.type("mixinhelpers.CanFallAtleastHelper"), "canFallAtleastWithSubLevels",
                            player.level(), box) == null;
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException(error);
                }
            });
        } catch (ReflectiveOperationException | RuntimeException error) {
            if (!warned) {
                warned = true;
                LOG.warn("Aircraft passenger pose clearance unavailable; retaining normal collision checks", error);
            }
            return false;
        }
    }

    /**
     * Rejects non-finite coordinates and boxes no taller than the tolerance; a box from Y 64.0 to
     * 65.8 is tested as 64.0078125 to 65.8.
     */
    static boolean fits(AABB candidate, Predicate<AABB> clear) {
        if (!Double.isFinite(candidate.minX) || !Double.isFinite(candidate.minY) || !Double.isFinite(candidate.minZ)
                || !Double.isFinite(candidate.maxX) || !Double.isFinite(candidate.maxY)
                || !Double.isFinite(candidate.maxZ) || candidate.getYsize() <= FOOT_TOLERANCE) return false;
        return clear.test(new AABB(candidate.minX, candidate.minY + FOOT_TOLERANCE,
                candidate.minZ, candidate.maxX, candidate.maxY, candidate.maxZ));
    }
}
