/*
 * Makes mobs that carry a persistent-data flag hunt the nearest living entity within 64 blocks
 * that is not itself flagged, on the server only. markAsGalaxyRaidMob sets the flag and
 * isGalaxyRaidMob reads it. After each entity tick, the handler drops any target that is a raid
 * mob, then every tenth tick keeps a still-valid target or replaces it with the closest candidate.
 * isValidTarget is the single filter used both to keep a target and to choose a new one.
 */
package com.welbelix.sgjourney_mobs.galaxy;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * The handler runs for every entity on every tick, so it returns early for anything that is not a
 * flagged server-side mob.
 */
@EventBusSubscriber(modid = "sgjourney_mobs")
public final class GalaxyRaidAggressionHandler {
    /**
     * Key in the entity's persistent data; that data is saved with the entity, so marked mobs stay
     * raiders after a reload.
     */
    public static final String GALAXY_RAID_MOB_TAG = "sgmobs_galaxy_raid_mob";

    /**
     * The search runs only when tickCount is a multiple of 10, e.g. on ticks 0, 10 and 20, which
     * is twice a second at 20 ticks per second.
     */
    private static final int TARGET_SEARCH_INTERVAL_TICKS = 10;
    private static final double TARGET_RANGE = 64.0D;

    private GalaxyRaidAggressionHandler() {
    }

    public static void markAsGalaxyRaidMob(Mob mob) {
        if (mob == null) {
            return;
        }

        mob.getPersistentData().putBoolean(GALAXY_RAID_MOB_TAG, true);
    }

    public static boolean isGalaxyRaidMob(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(GALAXY_RAID_MOB_TAG);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();

        if (!(entity instanceof Mob raidMob)) {
            return;
        }

        if (raidMob.level().isClientSide()) {
            return;
        }

        if (!isGalaxyRaidMob(raidMob)) {
            return;
        }

        LivingEntity currentTarget = raidMob.getTarget();

        // Raid mobs never fight each other
        if (currentTarget != null && isGalaxyRaidMob(currentTarget)) {
            raidMob.setTarget(null);
            currentTarget = null;
        }

        // The raid-mob check above runs on every tick, before this throttle, so an ally target is
        // dropped at once rather than on the next search tick.
        if ((raidMob.tickCount % TARGET_SEARCH_INTERVAL_TICKS) != 0) {
            return;
        }

        // A target that is still alive, attackable, in range and not a raid mob is kept, so the
        // mob does not switch to a closer entity mid-fight.
        if (isValidTarget(raidMob, currentTarget)) {
            return;
        }

        LivingEntity newTarget = findNearestTarget(raidMob);
        raidMob.setTarget(newTarget);
    }

    private static LivingEntity findNearestTarget(Mob raidMob) {
        if (!(raidMob.level() instanceof ServerLevel level)) {
            return null;
        }

        // The inflated box is a cube whose corners reach beyond 64 blocks; the squared-distance
        // check inside isValidTarget trims the candidates back to a sphere.
        AABB searchArea = raidMob.getBoundingBox().inflate(TARGET_RANGE);

        List<LivingEntity> possibleTargets = level.getEntitiesOfClass(
            LivingEntity.class,
            searchArea,
            target -> isValidTarget(raidMob, target)
        );

        // Picks the candidate with the smallest squared distance; when nothing qualifies the
        // result is null, which clears the mob's target.
        return possibleTargets.stream()
            .min(Comparator.comparingDouble(raidMob::distanceToSqr))
            .orElse(null);
    }

    private static boolean isValidTarget(Mob raidMob, LivingEntity target) {
        if (target == null) {
            return false;
        }

        if (target == raidMob) {
            return false;
        }

        if (!target.isAlive()) {
            return false;
        }

        if (isGalaxyRaidMob(target)) {
            return false;
        }

        if (target instanceof Player player) {
            if (player.isCreative() || player.isSpectator()) {
                return false;
            }
        }

        // Compared squared to avoid a square root: 64 × 64 = 4096, so a target 65 blocks away
        // (4225) is rejected.
        if (raidMob.distanceToSqr(target) > TARGET_RANGE * TARGET_RANGE) {
            return false;
        }

        if (!target.isAttackable()) {
            return false;
        }

        return true;
    }
}
