/*
 * Moves players through a linked gate into another dimension by comparing each nearby player's
 * position with their position on the previous tick. A crossing of the gate plane found by
 * GateTransitMath is turned into an arrival point, a velocity and a yaw for the target gate. The
 * player is then placed either through a SableGateArrival or by a plain teleport after a clearance
 * check. When travel is refused (leash, blocked exit, failed transfer), hold pushes the player
 * back out of the source gate and shows a throttled action-bar message. The history and messages
 * maps are per-instance state that tick refreshes and prunes on every call.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;
import com.welbelix.wayfarer.core.TransitCooldown;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class GateDimensionTransit {
    /**
     * One tick's sample of a player. The entity id is kept so a respawned or re-created player
     * entity with the same UUID is not treated as continuous movement.
     */
    private record Sample(GateTransitMath.Point position, int id, long tick) {}

    /**
     * Last sample per player UUID. After each tick it holds only players sampled on that tick.
     */
    private final Map<UUID, Sample> history = new HashMap<>();
    /**
     * Game time of the last message sent to each player, used to throttle messages.
     */
    private final Map<UUID, Long> messages = new HashMap<>();

    private void message(ServerPlayer player, String key, long now) {
        // Shows at most one message every 40 ticks per player. The -100 default makes the first
        // message always pass for any non-negative game time.
        if (now - messages.getOrDefault(player.getUUID(), -100L) < 40) return;
        player.displayClientMessage(Component.translatable(key), true);
        messages.put(player.getUUID(), now);
    }

    // Pushes the player back out of the source gate, dropping the inward part of their motion.
    private void hold(ServerLevel level, ServerPlayer player, GateTransitMath.Frame frame,
                      GateTransitMath.Crossing hit, Sample previous, double width,
                      double height, double age, long now, String key) {
        GateTransitMath.Point feet = frame.world(GateTransitMath.entrance(
            hit.feet(), width, height, age, frame.radius()));
        // If the pushed-back spot is obstructed, the player's previous-tick position is tried. If
        // that is blocked too, the player is not moved but still gets the message.
        if (!GateTransit.clear(level, player, GateTransit.box(feet, width, height))) feet = previous.position;
        if (GateTransit.clear(level, player, GateTransit.box(feet, width, height))) {
            GateTransitMath.Point motion = GateTransitMath.movement(
                GateTransit.point(player.getKnownMovement()), previous.position, GateTransit.point(player.position()));
            // Only motion against the frame normal (fx, fz) counts as inward. For example, with a
            // normal of (0, 1), a motion z of -0.4 becomes 0, while +0.3 is left unchanged.
            double inward = Math.min(0, motion.x() * frame.fx() + motion.z() * frame.fz());
            GateTransit.move(level, player, feet, player.getYRot(), new GateTransitMath.Point(
                motion.x() - inward * frame.fx(), motion.y(),
                motion.z() - inward * frame.fz()));
        }
        message(player, key, now);
    }

    static boolean move(ServerLevel target, ServerPlayer player, GateTransitMath.Point feet,
                        float yaw, float pitch, GateTransitMath.Point velocity) {
        // Fall distance, pose and sneak state are read before teleportTo and written back after
        // it, so the player arrives in the same state.
        float fall = player.fallDistance;
        Pose pose = player.getPose();
        boolean sneak = player.isShiftKeyDown();
        // The move fails if teleportTo refuses, or if the player did not actually end up in the
        // target level.
        if (!player.teleportTo(target, feet.x(), feet.y(), feet.z(), Set.of(), yaw, pitch)
                || player.serverLevel() != target) return false;
        player.setShiftKeyDown(sneak);
        player.setPose(pose);
        player.setYHeadRot(yaw);
        player.setYBodyRot(yaw);
        player.fallDistance = fall;
        player.setDeltaMovement(velocity.x(), velocity.y(), velocity.z());
        player.setKnownMovement(new Vec3(velocity.x(), velocity.y(), velocity.z()));
        // hurtMarked plus an explicit motion packet make the client take the new velocity instead
        // of keeping its own.
        player.hurtMarked = true;
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        return true;
    }

    /**
     * Runs once per tick for an active source-to-target link. The order of steps is as follows:
     * sample every player in range; skip unusable samples; find a plane crossing; refuse leashed
     * players; re-check the link; compute the arrival; check the iris; place the player; then
     * prune state.
     */
    void tick(ServerLevel level, ServerLevel targetLevel, GateBlockEntity source, GateBlockEntity target) {
        long now = level.getGameTime();
        GateTransitMath.Frame frame = GateTransit.frame(source);
        GateTransitMath.Frame targetFrame = GateTransit.frame(target);
        double age = source.connectionAge(0), targetAge = target.connectionAge(0);
        boolean travelReady = source.outgoingTravelReady() && target.travelReady();
        TransitCooldown cooldown = GateNetwork.get(level).travelCooldown;
        boolean sableTarget = SableGateArrival.inPlot(target);
        // The arrival helper is prepared once per tick and shared by every player. If the target
        // is in a plot but prepare returns null, every crossing this tick is held with an
        // exit-blocked message.
        SableGateArrival arrival = sableTarget ? SableGateArrival.prepare(target) : null;
        Set<UUID> leashed = new HashSet<>();
        double centerY = frame.y() + GateTransitMath.CENTER_Y;
        // Players holding a leash on a mob within 48 blocks of the gate centre may not cross; they
        // are held instead.
        for (var mob : level.getEntitiesOfClass(Mob.class, new AABB(frame.x() - 48, centerY - 48, frame.z() - 48,
                frame.x() + 48, centerY + 48, frame.z() + 48), m -> m.getLeashData() != null)) {
            Entity holder = mob.getLeashHolder();
            if (holder instanceof ServerPlayer player) leashed.add(player.getUUID());
        }
        // The player list is copied because a successful transfer removes the player from this
        // level while the loop runs.
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (GateVehicleCompat.managed(player) || !player.isAlive() || player.isRemoved()
                    || player.isSpectator() || player.isSleeping() || player.connection == null
                    || player.distanceToSqr(frame.x(), centerY, frame.z()) > 2304) continue;
            GateTransitMath.Point position = GateTransit.point(player.position());
            GateTransitMath.Point local = frame.local(position);
            UUID id = player.getUUID();
            // The sample is recorded before any skip, so next tick has a previous position even
            // for players ignored this tick.
            Sample previous = history.put(id, new Sample(position, player.getId(), now));
            if (player.isPassenger() || player.isVehicle()) {
                // Riders and vehicles never travel. They are only told so when travel is ready and
                // they stand within 3 blocks sideways and 2 blocks of the gate plane.
                if (travelReady && Math.abs(local.z()) < 2 && Math.abs(local.x()) < 3)
                    message(player, "message.wayfarer.dimension_players_only", now);
                continue;
            }
            // A crossing needs an unbroken pair of samples: the previous sample must come from
            // exactly the last tick and from the same entity, and the link and the player's
            // cooldown must both be ready.
            if (previous == null || previous.tick != now - 1 || previous.id != player.getId()
                    || !travelReady || !cooldown.ready(id, now)) continue;
            double dx = position.x() - previous.position.x();
            double dy = position.y() - previous.position.y();
            double dz = position.z() - previous.position.z();
            // A jump of more than 32 blocks (1024 = 32 squared) in one tick is not treated as
            // walking through the gate.
            if (dx * dx + dy * dy + dz * dz > 1024) continue;
            GateTransitMath.Point before = frame.local(previous.position);
            // Skips players who stayed more than 1 block in front of the plane, or more than 1
            // block behind it, on both ticks.
            if (Math.min(local.z(), before.z()) > 1 || Math.max(local.z(), before.z()) < -1) continue;
            AABB box = player.getBoundingBox();
            // The half-width comes from the larger horizontal side; a 0.6-wide box gives 0.3.
            double width = Math.max(box.getXsize(), box.getZsize()) * 0.5;
            double height = box.getYsize();
            GateTransitMath.Crossing hit = GateTransitMath.crossing(
                before, local, width, height, age, frame.radius());
            if (hit == null) continue;
            if (leashed.contains(id)) {
                hold(level, player, frame, hit, previous, width, height, age, now,
                    "message.wayfarer.dimension_players_only");
                continue;
            }
            // The link state is read again here rather than taken from the top of tick, so a
            // change during this loop stops any later player.
            if (!source.outgoingTravelReady() || !target.travelReady()
                    || GateNetwork.peer(source) != target || !GateNetwork.live(source)) continue;
            GateTransitMath.Point localTarget = GateTransitMath.arrival(local, width, height,
                age, targetAge, frame.radius(), targetFrame.radius());
            GateTransitMath.Point entrance = targetFrame.world(localTarget);
            // entrance is the position matched to where the player crossed; exit is the mouth
            // position in front of the target gate. The plain-teleport path needs both to be
            // clear.
            GateTransitMath.Point exit = targetFrame.world(GateTransitMath.mouth(
                hit.feet(), width, height, targetAge, targetFrame.radius()));
            if (sableTarget && arrival == null) {
                hold(level, player, frame, hit, previous, width, height, age, now,
                    "message.wayfarer.exit_blocked");
                continue;
            }
            // A hit on the target iris counts as handled: the cooldown starts and the player stays
            // where they are.
            if (target.irisInfo().impact(player, GateTransit.vec(entrance))) {
                cooldown.arrived(id, now);
                continue;
            }
            GateTransitMath.Point ownVelocity = GateTransitMath.movement(
                GateTransit.point(player.getKnownMovement()), previous.position, position);
            GateTransitMath.Point targetVelocity = GateTransitMath.velocity(
                frame, targetFrame, ownVelocity);
            float yaw = player.getYRot() + GateTransitMath.yawDelta(frame, targetFrame);
            float pitch = player.getXRot();
            boolean moved;
            if (arrival != null) {
                SableGateArrival.Exit placement = arrival.resolve(player, GateTransit.vec(entrance),
                    GateTransit.vec(exit), GateTransit.vec(targetVelocity),
                    Vec3.directionFromRotation(pitch, yaw));
                if (placement == null) {
                    hold(level, player, frame, hit, previous, width, height, age, now,
                        "message.wayfarer.exit_blocked");
                    continue;
                }
                moved = placement.move(player);
            } else {
                // The clearance box is the union of the entrance and exit boxes, so the path out
                // of the target gate must also be free.
                AABB targetClearance = GateTransit.box(entrance, width, height)
                    .minmax(GateTransit.box(exit, width, height));
                if (!GateTransit.clear(targetLevel, player, targetClearance)) {
                    hold(level, player, frame, hit, previous, width, height, age, now,
                        "message.wayfarer.exit_blocked");
                    continue;
                }
                moved = move(targetLevel, player, entrance, yaw, pitch, targetVelocity);
            }
            if (moved) {
                // Cooldowns are set in both levels' networks, so the player cannot immediately
                // cross back through the target gate.
                cooldown.arrived(id, now);
                GateNetwork.get(targetLevel).travelCooldown.arrived(id, targetLevel.getGameTime());
                history.remove(id);
                JourneyInterfaces.traveler(source, target, player);
            } else if (player.serverLevel() != level) {
                history.remove(id);
                message(player, "message.wayfarer.dimension_transfer_failed", now);
            } else hold(level, player, frame, hit, previous, width, height, age, now,
                "message.wayfarer.dimension_transfer_failed");
        }
        // Players not sampled this tick are forgotten. Message entries older than 80 ticks are
        // dropped, which is safe because the 40-tick throttle no longer depends on them.
        history.values().removeIf(sample -> sample.tick != now);
        messages.values().removeIf(tick -> now - tick > 80);
    }
}
