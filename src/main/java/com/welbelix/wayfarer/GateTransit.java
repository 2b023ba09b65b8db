/*
 * Moves players and nearby mobs or item stacks through a linked gate pair when their feet cross
 * the source gate's plane between two consecutive ticks. tick is the entry point: it hands
 * cross-dimension pairs to GateDimensionTransit, lets GateGroupTransit claim entities first, then
 * checks players and afterwards cargo, sharing one per-UUID history of last-tick positions between
 * both passes. A crossing found by GateTransitMath is mapped into the destination frame and
 * checked against the iris, world bounds, loaded chunks and collisions before move or moveCargo
 * applies it. A failed exit pushes the traveller back on the source side through blocked or
 * blockedCargo.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/**
 * Crossings are only detected when tick runs on consecutive game ticks, because a sample from any
 * earlier tick is ignored and pruned.
 */
final class GateTransit {
    /**
     * The runtime entity id is kept beside the position so that a new entity object under the same
     * UUID does not reuse the old object's position as its previous step.
     */
    private record Sample(GateTransitMath.Point feet, int entityId, long tick) {}
    private final GateGroupTransit groups = new GateGroupTransit();
    /**
     * Created lazily on the first tick whose destination lies in another level, and kept for later
     * ticks.
     */
    private GateDimensionTransit dimensional;
    /**
     * Replaced at the start of every same-level tick; UUIDs in it are skipped by both the player
     * pass and the cargo pass.
     */
    private Set<UUID> grouped = Set.of();
    /**
     * Holds one sample per UUID, written by both passes; at the end of tick only samples stamped
     * with the current tick survive.
     */
    private final Map<UUID, Sample> history = new HashMap<>();
    /**
     * Game tick of the last exit-blocked message per player, used to throttle that message.
     */
    private final Map<UUID, Long> lastBlocked = new HashMap<>();

    static GateTransitMath.Frame frame(GateBlockEntity gate) { return gate.portalFrame(); }
    static GateTransitMath.Point point(net.minecraft.world.phys.Vec3 p) { return new GateTransitMath.Point(p.x, p.y, p.z); }
    /**
     * width is a half-width, and feet is the bottom centre: feet (10, 64, 5) with width 0.3 and
     * height 1.8 gives (9.7, 64, 4.7) to (10.3, 65.8, 5.3).
     */
    static net.minecraft.world.phys.AABB box(GateTransitMath.Point feet, double width, double height) {
        return new net.minecraft.world.phys.AABB(feet.x() - width, feet.y(), feet.z() - width, feet.x() + width, feet.y() + height, feet.z() + width);
    }
    static boolean clear(ServerLevel level, Entity self, net.minecraft.world.phys.AABB exit) {
        return clearanceProblem(level, self, exit) == null;
    }

    /**
     * Checks run in order and the first failure wins, so non-finite coordinates are reported
     * before build height, and build height before the world border; null means all passed.
     */
    static String boundsProblem(ServerLevel level, net.minecraft.world.phys.AABB exit) {
        return !Double.isFinite(exit.minX) || !Double.isFinite(exit.maxX)
                || !Double.isFinite(exit.minY) || !Double.isFinite(exit.maxY)
                || !Double.isFinite(exit.minZ) || !Double.isFinite(exit.maxZ)
                ? "invalid exit bounds"
                : exit.minY < level.getMinBuildHeight() || exit.maxY > level.getMaxBuildHeight()
                ? "outside build height"
                : !level.getWorldBorder().isWithinBounds(exit)
                ? "outside world border"
                : null;
    }

    /**
     * The bounds check comes first, so the chunk loop below only sees finite coordinates inside
     * build height and the border.
     */
    static String clearanceProblem(ServerLevel level, Entity self, net.minecraft.world.phys.AABB exit) {
        String bounds = boundsProblem(level, exit);
        if (bounds != null) return bounds;
        // Shifting the floored block coordinate right by 4 gives the chunk coordinate and keeps
        // negative values rounding down: x = -0.5 floors to -1, and -1 >> 4 is chunk -1.
        for (int cx = (int) Math.floor(exit.minX) >> 4; cx <= (int) Math.floor(exit.maxX) >> 4; cx++) {
            for (int cz = (int) Math.floor(exit.minZ) >> 4; cz <= (int) Math.floor(exit.maxZ) >> 4; cz++) {
                var query = new ChunkPos(cx, cz);
                // Every chunk the box overlaps must be present and ticking before the collision
                // test runs; the first failing chunk is named in the result.
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return "chunk " + query + " is unloaded";
                if (!level.shouldTickBlocksAt(ChunkPos.asLong(cx, cz))) return "chunk " + query + " is loaded but not ticking";
            }
        }
        return level.noCollision(self, exit) ? null : "collision in exit bounds";
    }

    /**
     * The level argument is not used; the player's current pitch is kept.
     */
    static void move(ServerLevel level, ServerPlayer player, GateTransitMath.Point feet, float yaw,
                     GateTransitMath.Point velocity) {
        move(player, feet, yaw, player.getXRot(), velocity);
    }

    static void move(ServerPlayer player, GateTransitMath.Point feet, float yaw, float pitch,
                     GateTransitMath.Point velocity) {
        // Fall distance, crouch state and pose are read before the teleport and written back after
        // it, so the jump keeps them as they were.
        float fall = player.fallDistance;
        boolean crouching = player.isShiftKeyDown();
        Pose pose = player.getPose();
        player.connection.teleport(feet.x(), feet.y(), feet.z(), yaw, pitch);
        player.setShiftKeyDown(crouching);
        player.setPose(pose);
        player.setYHeadRot(yaw); player.setYBodyRot(yaw); player.fallDistance = fall;
        // Velocity is set both as delta movement and as known movement, and the motion packet is
        // sent directly so the client receives the new velocity.
        player.setDeltaMovement(velocity.x(), velocity.y(), velocity.z());
        player.setKnownMovement(new net.minecraft.world.phys.Vec3(velocity.x(), velocity.y(), velocity.z()));
        player.hurtMarked = true;
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
    }

    /**
     * Riders, ridden entities and entities handled by GateVehicleCompat are rejected. Mobs pass
     * only when unleashed and awake, and any other entity passes only if it is an ItemEntity
     * holding a non-empty stack.
     */
    private static boolean eligibleCargo(Entity entity) {
        if (!entity.isAlive() || entity.isRemoved() || entity.isSpectator() || entity.isPassenger()
                || entity.isVehicle() || GateVehicleCompat.managed(entity)) return false;
        if (entity instanceof net.minecraft.world.entity.Mob mob) {
            return mob.getLeashData() == null && !mob.isSleeping();
        }
        return entity instanceof net.minecraft.world.entity.item.ItemEntity item && !item.getItem().isEmpty();
    }

    static void moveCargo(ServerLevel level, Entity entity, GateTransitMath.Point feet, float yaw,
                          GateTransitMath.Point velocity) {
        float pitch = entity.getXRot();
        float fall = entity.fallDistance;
        // Navigation is stopped so the mob's current path does not steer it after the jump.
        if (entity instanceof net.minecraft.world.entity.Mob mob) {
            mob.getNavigation().stop();
        }
        entity.moveTo(feet.x(), feet.y(), feet.z(), yaw, pitch);
        entity.setYHeadRot(yaw); entity.setYBodyRot(yaw); entity.fallDistance = fall;
        if (entity instanceof net.minecraft.world.entity.Mob mob) {
            // Speed 0 makes the move control's target the new position instead of the old one.
            mob.getMoveControl().setWantedPosition(feet.x(), feet.y(), feet.z(), 0.0D);
        }
        entity.setDeltaMovement(velocity.x(), velocity.y(), velocity.z());
        entity.hasImpulse = true;
        entity.hurtMarked = true;
        // Unlike the player path, the motion packet goes to everyone tracking the entity as well
        // as to the entity itself.
        level.getChunkSource().broadcastAndSend(entity, new ClientboundSetEntityMotionPacket(entity));
    }

    /**
     * Tries the entrance point on the source side first, then the position from the previous tick;
     * if neither box is clear the entity is left where it is.
     */
    private static void blockedCargo(ServerLevel level, Entity entity, GateTransitMath.Frame source,
                                     GateTransitMath.Crossing crossing, Sample previous, GateTransitMath.Body body,
                                     double deltaTicks) {
        var anchor = source.world(GateTransitMath.entrance(crossing.feet(), body.halfWidth(), body.height(),
                deltaTicks, source.radius()));
        if (!clear(level, entity, box(anchor, body.halfWidth(), body.height()))) anchor = body.feet(previous.feet());
        if (!clear(level, entity, box(anchor, body.halfWidth(), body.height()))) return;
        var velocity = point(entity.getDeltaMovement());
        // inward is the velocity component along the frame's facing (fx, fz) when negative, else
        // 0, and subtracting it cancels only that part. With facing (0, 1) and velocity (0.2, 0,
        // -0.5) the result is (0.2, 0, 0); velocity (0.2, 0, 0.3) is left unchanged.
        double inward = Math.min(0.0D, velocity.x() * source.fx() + velocity.z() * source.fz());
        moveCargo(level, entity, body.position(anchor), entity.getYRot(), new GateTransitMath.Point(
                velocity.x() - inward * source.fx(), velocity.y(), velocity.z() - inward * source.fz()));
    }

    private void tickCargo(ServerLevel level, GateBlockEntity source, GateBlockEntity destination,
                           GateTransitMath.Frame from, GateTransitMath.Frame to, long now,
                           double deltaTicks, double destinationDelta, boolean ready) {
        // The search box reaches 36 blocks beyond the gate radius horizontally and the same
        // distance above and below the gate centre.
        double horizontal = from.radius() + 36.0D;
        double minY = from.y() + GateTransitMath.CENTER_Y - horizontal;
        double maxY = from.y() + GateTransitMath.CENTER_Y + horizontal;
        var search = new net.minecraft.world.phys.AABB(
                from.x() - horizontal, minY, from.z() - horizontal,
                from.x() + horizontal, maxY, from.z() + horizontal);
        var cooldowns = GateNetwork.get(level).travelCooldown;
        for (var entity : level.getEntities((Entity) null, search, GateTransit::eligibleCargo)) {
            if (grouped.contains(entity.getUUID()) || !eligibleCargo(entity)
                    || !level.isPositionEntityTicking(entity.blockPosition())) continue;
            UUID id = entity.getUUID();
            var feet = point(entity.position());
            // The new sample is stored even for entities that then fail a check, so they still
            // have a previous step on the next tick.
            var previous = history.put(id, new Sample(feet, entity.getId(), now));
            // An entity first seen here after its first tick gets its old position (xo, yo, zo) as
            // a synthetic previous-tick sample, so it can cross on the tick it enters the search
            // box.
            if (previous == null && entity.tickCount > 0) {
                previous = new Sample(new GateTransitMath.Point(entity.xo, entity.yo, entity.zo), entity.getId(), now - 1L);
            }
            if (previous == null || previous.tick() != now - 1L
                    || previous.entityId() != entity.getId() || !ready || !cooldowns.ready(id, now)) continue;
            double stepX = feet.x() - previous.feet().x();
            double stepY = feet.y() - previous.feet().y();
            double stepZ = feet.z() - previous.feet().z();
            // Steps longer than 32 blocks in one tick are treated as jumps, not walking, and never
            // count as a crossing.
            if (stepX * stepX + stepY * stepY + stepZ * stepZ > 32.0D * 32.0D) continue;
            AABB bounds = entity.getBoundingBox();
            var body = GateTransitMath.body(feet, new GateTransitMath.Point(bounds.minX, bounds.minY, bounds.minZ),
                    new GateTransitMath.Point(bounds.maxX, bounds.maxY, bounds.maxZ));
            var current = from.local(body.feet(feet));
            var affected = from.local(body.feet(previous.feet()));
            // Only movement that touches the slab from -1 to 1 along the gate's local z axis is
            // tested: local z of 2.0 then 1.5 is skipped, 0.4 then -0.3 goes on to the crossing
            // test.
            if (Math.min(current.z(), affected.z()) > 1.0D || Math.max(current.z(), affected.z()) < -1.0D) continue;
            var crossing = GateTransitMath.crossing(affected, current, body.halfWidth(), body.height(), deltaTicks, from.radius());
            // Readiness, pairing and liveness are checked again because the earlier ready flag was
            // captured before any entity moved this tick.
            if (crossing == null || !source.outgoingTravelReady() || !destination.travelReady()
                    || GateNetwork.peer(source) != destination || !GateNetwork.live(source)) continue;
            var landing = to.world(GateTransitMath.arrival(current, body.halfWidth(), body.height(),
                    deltaTicks, destinationDelta, from.radius(), to.radius()));
            var exitAnchor = to.world(GateTransitMath.mouth(crossing.feet(), body.halfWidth(), body.height(),
                    destinationDelta, to.radius()));
            // The whole corridor between the landing point and the destination mouth must be
            // clear, not just the landing box.
            var corridor = box(landing, body.halfWidth(), body.height())
                    .minmax(box(exitAnchor, body.halfWidth(), body.height()));
            // An iris hit still starts the travel cooldown, so the entity is not tested against
            // the iris again on the following ticks.
            if (destination.irisInfo().impact(entity, new net.minecraft.world.phys.Vec3(
                    landing.x(), landing.y(), landing.z()))) {
                cooldowns.arrived(id, now);
                continue;
            }
            if (!clear(level, entity, corridor)) {
                blockedCargo(level, entity, from, crossing, previous, body, deltaTicks);
                continue;
            }
            var velocity = GateTransitMath.movement(point(entity.getDeltaMovement()), previous.feet(), feet);
            velocity = GateTransitMath.velocity(from, to, velocity);
            var arrival = body.position(landing);
            moveCargo(level, entity, arrival, entity.getYRot() + GateTransitMath.yawDelta(from, to), velocity);
            cooldowns.arrived(id, now);
            // The sample is overwritten with the landing position, so the next tick measures
            // movement from the destination side instead of seeing a second crossing.
            history.put(id, new Sample(arrival, entity.getId(), now));
            // Reports the completed trip after the move and cooldown are recorded.
            JourneyInterfaces.traveler(source, destination, entity);
        }
    }

    private void blocked(ServerLevel level, ServerPlayer player, GateTransitMath.Frame from,
                         GateTransitMath.Crossing crossing, Sample previous, double half, double height,
                         double delta, long now) {
        var anchor = from.world(GateTransitMath.entrance(crossing.feet(), half, height, delta, from.radius()));
        // Unlike blockedCargo, the fallback uses the raw previous feet position, because player
        // bodies are not converted through GateTransitMath.body.
        if (!clear(level, player, box(anchor, half, height))) anchor = previous.feet();
        if (clear(level, player, box(anchor, half, height))) {
            var velocity = GateTransitMath.movement(point(player.getKnownMovement()), previous.feet(), point(player.position()));
            double inward = Math.min(0.0D, velocity.x() * from.fx() + velocity.z() * from.fz());
            move(level, player, anchor, player.getYRot(),
                    new GateTransitMath.Point(velocity.x() - inward * from.fx(), velocity.y(), velocity.z() - inward * from.fz()));
        }
        // The -100 default lets the first block always show the message; after that one shows at
        // most every 40 ticks, so blocks at 1000, 1030 and 1040 show messages at 1000 and 1040.
        // The true flag puts it on the action bar.
        if (now - lastBlocked.getOrDefault(player.getUUID(), -100L) >= 40L) {
            player.displayClientMessage(Component.translatable("message.wayfarer.exit_blocked"), true);
            lastBlocked.put(player.getUUID(), now);
        }
    }

    void tick(ServerLevel level, GateBlockEntity source, GateBlockEntity destination) {
        // A source gate inside a Sable plot is not handled here at all.
        if (SableGateArrival.inPlot(source)) return;
        if (destination.getLevel() != level) {
            if (dimensional == null) dimensional = new GateDimensionTransit();
            dimensional.tick(level, (ServerLevel) destination.getLevel(), source, destination);
            return;
        }
        long now = level.getGameTime();
        var from = frame(source);
        var to = frame(destination);
        var cooldowns = GateNetwork.get(level).travelCooldown;
        // Both connection ages are read with a partial tick of 0 and passed to GateTransitMath to
        // size the crossing, arrival and mouth regions.
        double deltaTicks = source.connectionAge(0.0F);
        double destinationDelta = destination.connectionAge(0.0F);
        boolean ready = source.outgoingTravelReady() && destination.travelReady();
        boolean movingDestination = SableGateArrival.inPlot(destination);
        // prepare may return null; a player crossing toward a moving destination is then treated
        // as blocked instead of being teleported.
        SableGateArrival movingGate = movingDestination ? SableGateArrival.prepare(destination) : null;
        // Group transit is skipped for moving destinations, and so is the cargo pass further down.
        grouped = movingDestination ? Set.of() : groups.tick(level, source, destination);
        for (ServerPlayer player : level.players()) {
            if (grouped.contains(player.getUUID()) || !player.isAlive() || player.isRemoved()
                    || player.isSpectator() || player.isPassenger()
                    || player.isVehicle() || player.isSleeping() || player.connection == null
                    || GateVehicleCompat.managed(player)) continue;
            // Players farther than 48 blocks from the gate centre are skipped before any sample is
            // stored, so they must come within range for two ticks in a row before they can cross.
            if (player.distanceToSqr(from.x(), from.y() + GateTransitMath.CENTER_Y, from.z()) > 48.0D * 48.0D) continue;
            UUID id = player.getUUID();
            var feet = point(player.position());
            var previous = history.put(id, new Sample(feet, player.getId(), now));
            if (previous == null || previous.tick() != now - 1L
                    || previous.entityId() != player.getId() || !ready || !cooldowns.ready(id, now)) continue;
            double stepX = feet.x() - previous.feet().x();
            double stepY = feet.y() - previous.feet().y();
            double stepZ = feet.z() - previous.feet().z();
            if (stepX * stepX + stepY * stepY + stepZ * stepZ > 32.0D * 32.0D) continue;
            var current = from.local(feet);
            var older = from.local(previous.feet());
            if (Math.min(current.z(), older.z()) > 1.0D || Math.max(current.z(), older.z()) < -1.0D) continue;
            // Crossings more than 40 blocks sideways or vertically from the gate centre, in the
            // gate's frame, are ignored.
            if (Math.abs(current.x()) > 40.0D || Math.abs(current.y() - GateTransitMath.CENTER_Y) > 40.0D) continue;
            AABB body = player.getBoundingBox();
            // The larger horizontal extent gives a square footprint, so a player box 0.6 wide
            // gives half 0.3.
            double half = Math.max(body.getXsize(), body.getZsize()) * 0.5D;
            double height = body.getYsize();
            var crossing = GateTransitMath.crossing(older, current, half, height, deltaTicks, from.radius());
            if (crossing == null || !source.outgoingTravelReady() || !destination.travelReady()
                    || GateNetwork.peer(source) != destination || !GateNetwork.live(source)) continue;
            var landing = to.world(GateTransitMath.arrival(current, half, height, deltaTicks,
                    destinationDelta, from.radius(), to.radius()));
            var exitAnchor = to.world(GateTransitMath.mouth(crossing.feet(), half, height, destinationDelta, to.radius()));
            if (movingDestination && movingGate == null) {
                blocked(level, player, from, crossing, previous, half, height, deltaTicks, now);
                continue;
            }
            if (destination.irisInfo().impact(player, new net.minecraft.world.phys.Vec3(landing.x(), landing.y(), landing.z()))) {
                cooldowns.arrived(id, now);
                continue;
            }
            var velocity = GateTransitMath.movement(point(player.getKnownMovement()), previous.feet(), feet);
            velocity = GateTransitMath.velocity(from, to, velocity);
            float yaw = player.getYRot() + GateTransitMath.yawDelta(from, to);
            if (movingGate != null) {
                // The moving gate receives the look direction rebuilt from the rotated yaw, and
                // its chosen exit position replaces the computed landing.
                var exit = movingGate.resolve(player, vec(landing), vec(exitAnchor), vec(velocity),
                        net.minecraft.world.phys.Vec3.directionFromRotation(player.getXRot(), yaw));
                if (exit == null || !exit.move(player)) {
                    blocked(level, player, from, crossing, previous, half, height, deltaTicks, now);
                    continue;
                }
                landing = point(exit.position());
            } else {
                var corridor = box(landing, half, height).minmax(box(exitAnchor, half, height));
                if (!clear(level, player, corridor)) {
                    blocked(level, player, from, crossing, previous, half, height, deltaTicks, now);
                    continue;
                }
                move(level, player, landing, yaw, velocity);
            }
            cooldowns.arrived(id, now);
            history.put(id, new Sample(landing, player.getId(), now));
            JourneyInterfaces.traveler(source, destination, player);
        }
        // Cargo runs after players so that history and grouped already hold this tick's player
        // data.
        if (!movingDestination) tickCargo(level, source, destination, from, to, now, deltaTicks, destinationDelta, ready);
        // Any UUID not sampled this tick loses its history here, which is why a crossing needs
        // samples on two consecutive ticks.
        history.values().removeIf(sample -> sample.tick() != now);
        // Throttle entries are kept only while the player still has a current sample.
        lastBlocked.keySet().removeIf(id -> !history.containsKey(id));
    }

    /**
     * Converts a Point for the Vec3 arguments of the moving-gate resolve call.
     */
    static net.minecraft.world.phys.Vec3 vec(GateTransitMath.Point p) {
        return new net.minecraft.world.phys.Vec3(p.x(), p.y(), p.z());
    }
}
