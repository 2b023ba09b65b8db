/*
 * Gives dungeon-spawned pathfinding mobs a roaming patrol around their spawn point, and lets a
 * patrol mob that gains a target call nearby patrol mobs of the same dungeon instance to join in.
 * configure checks a patrol definition and writes every setting into the mob's persistent NBT.
 * That compound is the only state, so it survives saves and is read again on each server tick by
 * onEntityTick. Combat is tracked on every tick: the first tick with a live target raises an
 * alert, and the first tick without one may start a return home. Otherwise, on every tenth tick,
 * updateRoaming steps through returning, moving and pausing, driven by the navigation's isDone
 * flag and a stored next-roam game time.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DungeonPatrolEvents {
    /**
     * Keys in the mob's persistent-data compound; all carry the mod prefix so they sit beside
     * other data without clashing.
     */
    private static final String TAG_PATROL = "sgjourney_mobs_dungeon_patrol";
    private static final String TAG_ORIGIN = "sgjourney_mobs_patrol_origin";
    private static final String TAG_RADIUS = "sgjourney_mobs_patrol_radius";
    private static final String TAG_SPEED = "sgjourney_mobs_patrol_speed";
    private static final String TAG_PAUSE_TICKS = "sgjourney_mobs_patrol_pause_ticks";
    private static final String TAG_RETURN_TO_ORIGIN = "sgjourney_mobs_patrol_return_to_origin";
    /**
     * Unlike the settings above, these runtime keys are never written by configure; a missing key
     * reads as false or 0.
     */
    private static final String TAG_NEXT_ROAM = "sgjourney_mobs_patrol_next_roam";
    private static final String TAG_MOVING = "sgjourney_mobs_patrol_moving";
    private static final String TAG_RETURNING = "sgjourney_mobs_patrol_returning";
    private static final String TAG_IN_COMBAT = "sgjourney_mobs_patrol_in_combat";
    private static final String TAG_ALERT_ENABLED = "sgjourney_mobs_patrol_alert_enabled";
    private static final String TAG_ALERT_RADIUS = "sgjourney_mobs_patrol_alert_radius";
    private static final String TAG_ALERT_SOUND = "sgjourney_mobs_patrol_alert_sound";
    private static final String TAG_ALERT_COOLDOWN = "sgjourney_mobs_patrol_alert_cooldown";
    /**
     * Written only by alertNearbyPatrols, so before the first alert it reads 0 and the cooldown
     * check passes.
     */
    private static final String TAG_ALERT_NEXT_TIME = "sgjourney_mobs_patrol_alert_next_time";
    private static final String TAG_ALERT_MAX_RESPONDERS = "sgjourney_mobs_patrol_alert_max_responders";
    private static final String TAG_ALERT_RESPONSE_SPEED = "sgjourney_mobs_patrol_alert_response_speed";
    private static final String TAG_ALERT_PLAYERS_ONLY = "sgjourney_mobs_patrol_alert_players_only";
    private static final String TAG_ALERT_SOUND_VOLUME = "sgjourney_mobs_patrol_alert_sound_volume";
    private static final String TAG_ALERT_SOUND_PITCH = "sgjourney_mobs_patrol_alert_sound_pitch";
    /**
     * Roaming decisions run only on ticks where tickCount is a multiple of this value, while
     * combat tracking runs every tick.
     */
    private static final int MOVEMENT_UPDATE_INTERVAL = 10;
    /**
     * A mob within 1.5 blocks of the origin counts as home; the squared value (2.25) is compared
     * against squared distances, so no square root is needed.
     */
    private static final double HOME_DISTANCE_SQUARED = 1.5D * 1.5D;

    private DungeonPatrolEvents() {
    }

    /**
     * Returns an error text when the mapping cannot be applied, or null when there is no patrol or
     * setup succeeded. All checks run before any write, so a rejected mapping leaves the mob's
     * data untouched.
     */
    static String configure(Mob mob, DungeonDefinition.EntityMarkerDefinition mapping, BlockPos spawnPos) {
        DungeonDefinition.PatrolDefinition patrol = mapping.patrol();
        if (patrol == null) return null;
        if (!(mob instanceof PathfinderMob)) return "defines roaming patrol behavior, but its entity is not a pathfinding mob.";

        DungeonDefinition.PatrolAlertDefinition alert = patrol.alert();
        // An enabled alert must name a registered sound event. A disabled alert passes even
        // without one, so a null sound below is only possible when the alert is off.
        if (alert != null && alert.enabled()
                && (alert.sound() == null || BuiltInRegistries.SOUND_EVENT.getOptional(alert.sound()).isEmpty())) {
            return "references missing patrol alert sound event " + alert.sound() + ".";
        }

        CompoundTag data = mob.getPersistentData();
        data.putBoolean(TAG_PATROL, true);
        // The origin is packed with BlockPos.asLong and unpacked with BlockPos.of in
        // updateRoaming.
        data.putLong(TAG_ORIGIN, spawnPos.asLong());
        data.putDouble(TAG_RADIUS, patrol.radius());
        data.putDouble(TAG_SPEED, patrol.speed());
        data.putInt(TAG_PAUSE_TICKS, patrol.pauseTicks());
        data.putBoolean(TAG_RETURN_TO_ORIGIN, patrol.returnToOrigin());
        // Without an alert block, TAG_ALERT_ENABLED is absent and reads false, so
        // alertNearbyPatrols returns at its first check.
        if (alert != null) {
            data.putBoolean(TAG_ALERT_ENABLED, alert.enabled());
            data.putDouble(TAG_ALERT_RADIUS, alert.radius());
            if (alert.sound() != null) data.putString(TAG_ALERT_SOUND, alert.sound().toString());
            data.putInt(TAG_ALERT_COOLDOWN, alert.cooldownTicks());
            data.putInt(TAG_ALERT_MAX_RESPONDERS, alert.maxResponders());
            data.putDouble(TAG_ALERT_RESPONSE_SPEED, alert.responseSpeed());
            data.putBoolean(TAG_ALERT_PLAYERS_ONLY, alert.playersOnly());
            data.putFloat(TAG_ALERT_SOUND_VOLUME, alert.soundVolume());
            data.putFloat(TAG_ALERT_SOUND_PITCH, alert.soundPitch());
        }
        return null;
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Only server-side mob copies patrol; client copies return at once.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
        CompoundTag data = mob.getPersistentData();
        if (!data.getBoolean(TAG_PATROL)) return;

        // While a live target exists, roaming is skipped so the mob's own combat AI drives
        // movement. The alert fires only on the transition into combat, which TAG_IN_COMBAT
        // records.
        LivingEntity target = mob.getTarget();
        boolean hasTarget = target != null && target.isAlive();
        boolean wasInCombat = data.getBoolean(TAG_IN_COMBAT);
        if (hasTarget) {
            if (!wasInCombat) {
                data.putBoolean(TAG_IN_COMBAT, true);
                alertNearbyPatrols(level, mob, target, data);
            }
            return;
        }

        // On the first tick after combat ends, stopping the chase path makes isDone true. The
        // returning branch can then issue the path home at the next roaming update.
        if (wasInCombat) {
            data.putBoolean(TAG_IN_COMBAT, false);
            if (data.getBoolean(TAG_RETURN_TO_ORIGIN)) {
                data.putBoolean(TAG_RETURNING, true);
                mob.getNavigation().stop();
            }
        }

        // The pathfinder cast is needed because LandRandomPos works only on PathfinderMob.
        if (!(mob instanceof PathfinderMob pathfinder) || mob.tickCount % MOVEMENT_UPDATE_INTERVAL != 0) return;
        updateRoaming(level, pathfinder, data);
    }

    private static void updateRoaming(ServerLevel level, PathfinderMob mob, CompoundTag data) {
        BlockPos origin = BlockPos.of(data.getLong(TAG_ORIGIN));
        double radius = data.getDouble(TAG_RADIUS);
        double speed = data.getDouble(TAG_SPEED);
        long now = level.getGameTime();

        // This acts as a leash when returnToOrigin is set. For example, with radius 8 a mob 9
        // blocks from the origin's bottom centre gives 81 > 64 and starts returning. Without the
        // flag the mob is never pulled back.
        if (data.getBoolean(TAG_RETURN_TO_ORIGIN)
                && mob.distanceToSqr(Vec3.atBottomCenterOf(origin)) > radius * radius) {
            data.putBoolean(TAG_RETURNING, true);
        }

        if (data.getBoolean(TAG_RETURNING)) {
            // On arrival the flags are cleared and a pause of pauseTicks begins before the next
            // roam.
            if (mob.distanceToSqr(Vec3.atBottomCenterOf(origin)) <= HOME_DISTANCE_SQUARED) {
                mob.getNavigation().stop();
                data.putBoolean(TAG_RETURNING, false);
                data.putBoolean(TAG_MOVING, false);
                data.putLong(TAG_NEXT_ROAM, now + data.getInt(TAG_PAUSE_TICKS));
                return;
            }
            // A path home is issued only when navigation is idle, so an active path is not
            // recomputed. If moveTo fails, it is tried again at the next update, ten ticks later.
            if (mob.getNavigation().isDone()) {
                mob.getNavigation().moveTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, speed);
            }
            return;
        }

        // Any active path counts as moving, including one started by other AI goals.
        if (!mob.getNavigation().isDone()) {
            data.putBoolean(TAG_MOVING, true);
            return;
        }
        // The first idle update after a walk starts the pause instead of picking a new spot at
        // once.
        if (data.getBoolean(TAG_MOVING)) {
            data.putBoolean(TAG_MOVING, false);
            data.putLong(TAG_NEXT_ROAM, now + data.getInt(TAG_PAUSE_TICKS));
            return;
        }
        if (now < data.getLong(TAG_NEXT_ROAM)) return;

        // The search box is ceil(radius), at least 1, across, and a third of that clamped to 2..8
        // vertically. Radius 10.5 gives 11 and max(2, min(8, 3)) = 3; radius 30 gives 30 and 8.
        int horizontal = Math.max(1, (int) Math.ceil(radius));
        int vertical = Math.max(2, Math.min(8, horizontal / 3));
        Vec3 destination = null;
        // LandRandomPos samples around the mob's current position, not the origin, so each
        // candidate is checked against the radius around the origin. A null candidate still uses
        // up one of the 12 attempts.
        for (int attempt = 0; attempt < 12; attempt++) {
            Vec3 candidate = LandRandomPos.getPos(mob, horizontal, vertical);
            if (candidate == null) continue;
            if (candidate.distanceToSqr(Vec3.atBottomCenterOf(origin)) <= radius * radius) {
                destination = candidate;
                break;
            }
        }
        // If no valid spot is found or no path can be made, the mob waits another full pause
        // rather than retrying every ten ticks.
        if (destination == null || !mob.getNavigation().moveTo(destination.x, destination.y, destination.z, speed)) {
            data.putLong(TAG_NEXT_ROAM, now + data.getInt(TAG_PAUSE_TICKS));
            return;
        }
        // Setting moving here makes the next idle update start a pause.
        data.putBoolean(TAG_MOVING, true);
    }

    /**
     * Runs once when the caller first enters combat. It checks the enabled flag, the players-only
     * filter and a per-caller cooldown, in that order.
     */
    private static void alertNearbyPatrols(ServerLevel level, Mob caller, LivingEntity target, CompoundTag callerData) {
        if (!callerData.getBoolean(TAG_ALERT_ENABLED)) return;
        if (callerData.getBoolean(TAG_ALERT_PLAYERS_ONLY) && !(target instanceof Player)) return;
        long now = level.getGameTime();
        if (now < callerData.getLong(TAG_ALERT_NEXT_TIME)) return;

        ResourceLocation soundId = ResourceLocation.tryParse(callerData.getString(TAG_ALERT_SOUND));
        SoundEvent sound = soundId == null ? null : BuiltInRegistries.SOUND_EVENT.getOptional(soundId).orElse(null);
        if (sound != null) {
            level.playSound(null, caller.blockPosition(), sound, SoundSource.HOSTILE,
                    callerData.getFloat(TAG_ALERT_SOUND_VOLUME), callerData.getFloat(TAG_ALERT_SOUND_PITCH));
        }
        // The cooldown is stamped before the responder count is checked. An alert with
        // maxResponders 0 still plays its sound and uses up its cooldown.
        callerData.putLong(TAG_ALERT_NEXT_TIME, now + callerData.getInt(TAG_ALERT_COOLDOWN));

        double radius = callerData.getDouble(TAG_ALERT_RADIUS);
        int maxResponders = callerData.getInt(TAG_ALERT_MAX_RESPONDERS);
        if (maxResponders <= 0) return;

        // Responders must match the caller's dungeon id, seed and instance values, so patrols in
        // another copy of the same dungeon ignore the call.
        String dungeonId = callerData.getString("sgjourney_mobs_dungeon_id");
        long instanceSeed = callerData.getLong("sgjourney_mobs_dungeon_seed");
        long instanceToken = callerData.getLong("sgjourney_mobs_dungeon_instance");
        // Inflating the bounding box makes the search a box, not a sphere. Candidates exclude the
        // caller, dead mobs and mobs that already have a target; the rest are sorted nearest first
        // and capped at maxResponders.
        List<Mob> responders = level.getEntitiesOfClass(Mob.class, caller.getBoundingBox().inflate(radius),
                        candidate -> candidate != caller && candidate.isAlive()
                                && candidate.getTarget() == null
                                && isSameDungeonPatrol(candidate, dungeonId, instanceSeed, instanceToken)).stream()
                .sorted(Comparator.comparingDouble(caller::distanceToSqr))
                .limit(maxResponders)
                .toList();
        double responseSpeed = callerData.getDouble(TAG_ALERT_RESPONSE_SPEED);
        // Each responder gets the target, a direct path to it, and TAG_IN_COMBAT set to true. Its
        // own next tick then sees wasInCombat and raises no second alert, which stops alerts from
        // chaining.
        for (Mob responder : responders) {
            responder.setTarget(target);
            responder.getNavigation().moveTo(target, responseSpeed);
            responder.getPersistentData().putBoolean(TAG_IN_COMBAT, true);
        }
    }

    /**
     * Needs the patrol flag, so dungeon mobs without a patrol are never recruited.
     */
    private static boolean isSameDungeonPatrol(Mob candidate, String dungeonId, long instanceSeed, long instanceToken) {
        CompoundTag data = candidate.getPersistentData();
        return data.getBoolean(TAG_PATROL)
                && dungeonId.equals(data.getString("sgjourney_mobs_dungeon_id"))
                && instanceSeed == data.getLong("sgjourney_mobs_dungeon_seed")
                && instanceToken == data.getLong("sgjourney_mobs_dungeon_instance");
    }
}
