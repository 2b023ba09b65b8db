/*
 * Each call moves groups of entities joined by riding or leads through a connected gate pair, or
 * holds them at the source gate when they can't pass. It collects entities around the source gate,
 * builds a TransitGroupGraph of their vehicle and leash links, and plans one group per linked
 * entity, boat or minecart. A group travels only when its leader's feet cross the gate between the
 * previous game tick and this one, so the history map must survive between calls. For each
 * crossing it snapshots every member, checks cooldowns, the destination iris and a clear exit
 * corridor for up to five formations, rechecks the links and the connection, then commits all
 * members at once. Players near the gate get throttled messages when a group is held.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;
import com.welbelix.wayfarer.core.TransitCooldown;
import com.welbelix.wayfarer.core.TransitGroupGraph;
import com.welbelix.wayfarer.core.TransitGroupMath;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.MinecartFurnace;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

final class GateGroupTransit {
    /**
     * Leader position stamped with its runtime entity id and game tick; tick() trusts a sample
     * only when both match the previous tick for the same entity.
     */
    private record Sample(GateTransitMath.Point position, int id, long tick) {}
    /**
     * Pre-move snapshot of one member; vehicle, holder and passengers are kept so unchanged() can
     * spot link changes before commit.
     */
    private record State(Entity entity, GateTransitMath.Point original, GateTransitMath.Point velocity, float yaw,
                         float pitch, float fall, float head, float bodyYaw, GateTransitMath.Body body,
                         Entity vehicle, Entity holder, java.util.List<Entity> passengers) {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One sample per leader UUID; entries not refreshed in the current tick are dropped at the end
     * of tick(), and the map is cleared when no group exists.
     */
    private final Map<UUID, Sample> history = new HashMap<>();
    /**
     * Game tick of the last blocked message per player, used for the 40-tick throttle and pruned
     * after 80 ticks.
     */
    private final Map<UUID, Long> messages = new HashMap<>();

    /**
     * Only a Mob can have a leash holder here; every other entity counts as unleashed.
     */
    private static Entity holder(Entity entity) {
        return entity instanceof Mob mob ? mob.getLeashHolder() : null;
    }

    /**
     * Decides whether an entity can take part in a transit: it must be alive, in this level, not a
     * spectator and on an entity-ticking position. Players also need a connection and must be
     * awake; mobs must be awake, and a mob with leash data must have a resolved holder. Boats,
     * minecarts and item entities with a non-empty stack are accepted; anything else is not.
     */
    private static boolean supported(Entity entity, ServerLevel level) {
        if (entity.level() != level || !entity.isAlive() || entity.isRemoved() || entity.isSpectator()
                || !level.isPositionEntityTicking(entity.blockPosition()))
            return false;
        if (entity instanceof ServerPlayer player) return player.connection != null && !player.isSleeping();
        if (entity instanceof Mob mob)
            return !mob.isSleeping() && (mob.getLeashData() == null || holder(entity) != null);
        return entity instanceof Boat || entity instanceof AbstractMinecart
                || entity instanceof ItemEntity item && !item.getItem().isEmpty();
    }

    /**
     * The graph receives only UUIDs plus the supported flag, so it judges links without touching
     * entities.
     */
    private static java.util.Collection<TransitGroupGraph.Node> nodes(Map<UUID, Entity> entities, ServerLevel level) {
        java.util.List<TransitGroupGraph.Node> result = new java.util.ArrayList<>();
        for (Entity entity : entities.values())
            result.add(new TransitGroupGraph.Node(entity.getUUID(),
                    entity.getVehicle() == null ? null : entity.getVehicle().getUUID(),
                    holder(entity) == null ? null : holder(entity).getUUID(), supported(entity, level)));
        return result;
    }

    /**
     * Breadth-first closure over passengers, vehicles and leash holders, pulling in linked
     * entities that lie outside the search box or were filtered out. putIfAbsent keeps existing
     * entries and queues only newly found ones; seen stops re-expansion of cycles such as a rider
     * and its vehicle pointing at each other.
     */
    private static void addReferences(Map<UUID, Entity> all) {
        ArrayDeque<Entity> todo = new ArrayDeque<>(all.values());
        Set<UUID> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            Entity entity = todo.remove();
            if (!seen.add(entity.getUUID())) continue;
            java.util.List<Entity> refs = new java.util.ArrayList<>(entity.getPassengers());
            if (entity.getVehicle() != null) refs.add(entity.getVehicle());
            if (holder(entity) != null) refs.add(holder(entity));
            for (Entity ref : refs)
                if (all.putIfAbsent(ref.getUUID(), ref) == null) todo.add(ref);
        }
    }

    /**
     * Expands from the given ids, adding mobs leashed to any member within 12 blocks of its box
     * and every passenger. The limit is checked before each step, so at most 65 distinct ids are
     * expanded; addReferences then pulls in the vehicles and holders of the new entries.
     */
    private static void completeLeashes(Map<UUID, Entity> all, Collection<UUID> ids, ServerLevel level) {
        ArrayDeque<UUID> todo = new ArrayDeque<>(ids);
        Set<UUID> seen = new HashSet<>();
        while (!todo.isEmpty() && seen.size() <= 64) {
            UUID id = todo.remove();
            if (!seen.add(id)) continue;
            Entity entity = all.get(id);
            if (entity == null) continue;
            for (Mob mob : level.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(12),
                    mob -> mob.getLeashHolder() == entity))
                if (all.putIfAbsent(mob.getUUID(), mob) == null) todo.add(mob.getUUID());
            for (Entity passenger : entity.getPassengers()) {
                // Passengers are queued even when already present; seen drops the repeat.
                all.putIfAbsent(passenger.getUUID(), passenger);
                todo.add(passenger.getUUID());
            }
        }
        addReferences(all);
    }

    /**
     * Built from both position and bounding box so the feet offset from the position can be
     * recovered later.
     */
    private static GateTransitMath.Body body(Entity entity) {
        AABB box = entity.getBoundingBox();
        return GateTransitMath.body(GateTransit.point(entity.position()),
                new GateTransitMath.Point(box.minX, box.minY, box.minZ),
                new GateTransitMath.Point(box.maxX, box.maxY, box.maxZ));
    }

    /**
     * Returns a readable reason or null, testing in order: build height and world border, loaded
     * block-ticking chunks, block collisions, then colliding entities outside the group. Chunk
     * coordinates use floor then shift, so minX -0.5 floors to -1 and lands in chunk -1.
     */
    private static String obstruction(ServerLevel level, Entity entity, AABB box, Set<UUID> group) {
        if (box.minY < level.getMinBuildHeight() || box.maxY > level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(box))
            return "the world boundary";
        for (int x = (int) Math.floor(box.minX) >> 4; x <= (int) Math.floor(box.maxX) >> 4; x++)
            for (int z = (int) Math.floor(box.minZ) >> 4; z <= (int) Math.floor(box.maxZ) >> 4; z++)
                if (level.getChunkSource().getChunkNow(x, z) == null
                        || !level.shouldTickBlocksAt(ChunkPos.asLong(x, z)))
                    return "inactive chunks";
        for (VoxelShape shape : level.getBlockCollisions(entity, box))
            if (!shape.isEmpty()) return "a block, gate rim or pedestal";
        // The tiny inflation lets entities exactly touching the box count as blocking.
        return level.getEntities(entity, box.inflate(1.0e-7),
                other -> !group.contains(other.getUUID()) && !other.isSpectator()
                        && entity.canCollideWith(other)).isEmpty() ? null : "another entity";
    }

    private static boolean clear(ServerLevel level, Entity entity, AABB box, Set<UUID> group) {
        return obstruction(level, entity, box, group) == null;
    }

    /**
     * Builds states in plan order. A member whose root vehicle is the leader and whose known
     * movement is nearly zero (squared speed under 1e-10) takes the leader's measured motion, so
     * riders carry the leader's momentum.
     */
    private static java.util.List<State> snapshot(TransitGroupGraph.Plan plan, Map<UUID, Entity> all,
                                                  GateTransitMath.Point leaderMotion) {
        java.util.List<State> states = new java.util.ArrayList<>();
        for (UUID id : plan.order()) {
            Entity entity = all.get(id);
            GateTransitMath.Point known = GateTransit.point(entity.getKnownMovement());
            if (entity.getRootVehicle().getUUID().equals(plan.leader())
                    && known.x() * known.x() + known.y() * known.y() + known.z() * known.z() < 1.0e-10)
                known = leaderMotion;
            states.add(new State(entity, GateTransit.point(entity.position()), known,
                    entity.getYRot(), entity.getXRot(), entity.fallDistance, entity.getYHeadRot(),
                    entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot(), body(entity),
                    entity.getVehicle(), holder(entity), java.util.List.copyOf(entity.getPassengers())));
        }
        return states;
    }

    /**
     * Fails when any member is no longer supported or its vehicle, holder or passenger list
     * differs from the snapshot.
     */
    private static boolean unchanged(java.util.List<State> states, ServerLevel level) {
        for (State state : states)
            if (!supported(state.entity, level) || state.entity.getVehicle() != state.vehicle
                    || holder(state.entity) != state.holder || !state.entity.getPassengers().equals(state.passengers))
                return false;
        return true;
    }

    /**
     * Computes one pose per member, then moves non-players, sends the group payload, moves
     * players, and finally broadcasts motion packets. With travel false, from is passed as both
     * frames, the yaw turn is zero and velocity is kept apart from its inward part.
     */
    private static void commit(ServerLevel level, java.util.List<State> states,
                               Map<UUID, GateTransitMath.Point> positions, GateTransitMath.Frame from,
                               GateTransitMath.Frame to, boolean travel) {
        float turn = travel ? GateTransitMath.yawDelta(from, to) : 0.0f;
        Set<ServerPlayer> recipients = new HashSet<>();
        java.util.List<GroupTransitPayload.State> poses = new java.util.ArrayList<>();
        for (State state : states) {
            // Recipients are every player watching any member plus member players, deduplicated by
            // the set.
            recipients.addAll(level.getChunkSource().chunkMap.getPlayersWatching(state.entity));
            if (state.entity instanceof ServerPlayer player) recipients.add(player);
            GateTransitMath.Point v = travel ? GateTransitMath.velocity(from, to, state.velocity) : state.velocity;
            if (!travel) {
                // Without travel, strip any motion pointing into the gate.
                double inward = Math.min(0.0, v.x() * from.fx() + v.z() * from.fz());
                v = new GateTransitMath.Point(v.x() - inward * from.fx(), v.y(), v.z() - inward * from.fz());
            }
            // poses stays index-aligned with states, which both later loops rely on through
            // poses.get(i).
            poses.add(new GroupTransitPayload.State(state.entity.getId(), state.entity.getUUID(),
                    positions.get(state.entity.getUUID()), state.yaw + turn, state.pitch, v));
        }

        for (int i = 0; i < states.size(); i++) {
            State state = states.get(i);
            // Players are moved after the payload is sent.
            if (state.entity instanceof ServerPlayer) continue;
            GroupTransitPayload.State pose = poses.get(i);
            GateTransitMath.Point p = pose.position();
            GateTransitMath.Point v = pose.velocity();
            // Stopping the path and pointing the move control at the new spot keep the mob from
            // steering toward targets from before the move.
            if (state.entity instanceof Mob mob) mob.getNavigation().stop();
            state.entity.moveTo(p.x(), p.y(), p.z(), pose.yaw(), pose.pitch());
            state.entity.setYHeadRot(state.head + turn);
            state.entity.setYBodyRot(state.bodyYaw + turn);
            state.entity.fallDistance = state.fall;
            if (state.entity instanceof Mob mob)
                mob.getMoveControl().setWantedPosition(p.x(), p.y(), p.z(), 0.0);
            // The furnace push is rotated like velocity, keeping only its horizontal part.
            if (travel && state.entity instanceof MinecartFurnace furnace) {
                GateTransitMath.Point push = GateTransitMath.velocity(from, to,
                        new GateTransitMath.Point(furnace.xPush, 0.0, furnace.zPush));
                furnace.xPush = push.x();
                furnace.zPush = push.z();
            }
            state.entity.setDeltaMovement(v.x(), v.y(), v.z());
            // Flags the new motion for sending to clients.
            state.entity.hasImpulse = true;
            state.entity.hurtMarked = true;
        }
        // One payload for the whole group, sent once to each recipient.
        var packet = new GroupTransitPayload(level.dimension().location(), poses);
        for (ServerPlayer recipient : recipients)
            PacketDistributor.sendToPlayer(recipient, packet);

        for (int i = 0; i < states.size(); i++) {
            if (!(states.get(i).entity instanceof ServerPlayer player)) continue;
            GroupTransitPayload.State pose = poses.get(i);
            GateTransit.move(level, player, pose.position(), pose.yaw(), pose.velocity());
            player.setYHeadRot(states.get(i).head + turn);
            player.setYBodyRot(states.get(i).bodyYaw + turn);
        }
        // Motion packets for non-players go to every tracker after all positions are set.
        for (State state : states)
            if (!(state.entity instanceof ServerPlayer))
                level.getChunkSource().broadcastAndSend(state.entity, new ClientboundSetEntityMotionPacket(state.entity));
    }

    /**
     * Default reason for groups whose plan is invalid.
     */
    private void blocked(ServerLevel level, java.util.List<State> states,
                         java.util.List<TransitGroupMath.Member> members, GateTransitMath.Frame from,
                         long now, double age) {
        blocked(level, states, members, from, now, age,
                "Group cannot travel: check its riding/lead links and active chunks.");
    }

    /**
     * Places members at TransitGroupMath.hold positions in front of the source gate, but commits
     * only when every spot is free and the links are unchanged; otherwise nobody moves. The
     * message is still sent either way.
     */
    private void blocked(ServerLevel level, java.util.List<State> states,
                         java.util.List<TransitGroupMath.Member> members, GateTransitMath.Frame from,
                         long now, double age, String reason) {
        Set<UUID> ids = new HashSet<>();
        // Group members are excluded from each other's obstruction checks.
        for (State state : states) ids.add(state.entity.getUUID());
        Map<UUID, GateTransitMath.Point> hold = TransitGroupMath.hold(members, age, from.radius());
        Map<UUID, GateTransitMath.Point> positions = new LinkedHashMap<>();
        boolean can = true;
        for (State state : states) {
            GateTransitMath.Point feet = from.world(hold.get(state.entity.getUUID()));
            positions.put(state.entity.getUUID(), state.body.position(feet));
            if (!clear(level, state.entity, GateTransit.box(feet, state.body.halfWidth(), state.body.height()), ids))
                can = false;
        }
        // Hold the group in front of the source gate when every hold position is free.
        if (can && unchanged(states, level)) commit(level, states, positions, from, from, false);
        for (ServerPlayer player : level.players()) {
            // 144 is 12 squared, so only players within 12 blocks of the gate centre are told.
            if (player.distanceToSqr(from.x(), from.y() + GateTransitMath.CENTER_Y, from.z()) >= 144.0) continue;
            // A player told at tick 1000 hears again at 1040 at the earliest; the -100 default
            // lets the first message through at once.
            if (now - messages.getOrDefault(player.getUUID(), -100L) < 40L) continue;
            player.displayClientMessage(Component.literal(reason), true);
            messages.put(player.getUUID(), now);
            LOGGER.info("[Wayfarer transit] {} Source frame={}; group={}", reason, from, members);
        }
    }

    /**
     * Returns the UUIDs claimed by group handling, whether or not they moved, and an empty set
     * when no group candidate exists. Crossing detection needs calls on consecutive game ticks; a
     * skipped tick leaves samples that no longer match now - 1.
     */
    Set<UUID> tick(ServerLevel level, GateBlockEntity source, GateBlockEntity destination) {
        long now = level.getGameTime();
        GateTransitMath.Frame from = GateTransit.frame(source);
        GateTransitMath.Frame to = GateTransit.frame(destination);
        double cy = from.y() + GateTransitMath.CENTER_Y;
        double age = source.connectionAge(0.0f);
        double destAge = destination.connectionAge(0.0f);
        // Readiness is read once here and checked again just before commit.
        boolean ready = source.outgoingTravelReady() && destination.travelReady();
        Map<UUID, Entity> all = new LinkedHashMap<>();
        // Searches a 96-block cube around the gate centre for mobs, players, boats, minecarts and
        // anything riding or ridden, skipping entities GateVehicleCompat manages.
        for (Entity entity : level.getEntities((Entity) null,
                new AABB(from.x() - 48, cy - 48, from.z() - 48, from.x() + 48, cy + 48, from.z() + 48),
                entity -> !entity.isRemoved() && (entity instanceof Mob || entity instanceof ServerPlayer
                        || entity instanceof Boat || entity instanceof AbstractMinecart
                        || entity.isPassenger() || entity.isVehicle())))
            if (!GateVehicleCompat.managed(entity)) all.put(entity.getUUID(), entity);
        boolean hasGroup = all.values().stream().anyMatch(entity -> entity.isPassenger() || entity.isVehicle()
                || entity instanceof Boat || entity instanceof AbstractMinecart
                || entity instanceof Mob mob && mob.getLeashData() != null);
        // Without a group candidate the history is cleared, so a later crossing needs two fresh
        // samples.
        if (!hasGroup) {
            history.clear();
            messages.values().removeIf(t -> now - t > 80);
            return Set.of();
        }
        addReferences(all);
        TransitGroupGraph graph = new TransitGroupGraph(nodes(all, level));
        Set<UUID> claimed = new HashSet<>();
        Set<UUID> visited = new HashSet<>();
        TransitCooldown cooldown = GateNetwork.get(level).travelCooldown;
        for (Entity entity : all.values()) {
            if (graph.linked(entity.getUUID()) || entity instanceof Boat
                    || entity instanceof AbstractMinecart) claimed.add(entity.getUUID());
        }

        // Iterates over a copy because completeLeashes adds to all during the loop.
        for (Entity candidate : java.util.List.copyOf(all.values())) {
            if (visited.contains(candidate.getUUID()) || !(graph.linked(candidate.getUUID())
                    || candidate instanceof Boat || candidate instanceof AbstractMinecart))
                continue;
            TransitGroupGraph.Plan plan = graph.plan(candidate.getUUID());
            // visited keeps each group from being planned again from another member.
            visited.addAll(plan.order());
            claimed.addAll(plan.order());
            // Leaderless plans are claimed but never moved.
            if (plan.leader() == null) continue;
            Entity leader = all.get(plan.leader());
            if (leader == null) continue;

            GateTransitMath.Point current = GateTransit.point(leader.position());
            // Record the leader's position for this tick.
            Sample previous = history.put(leader.getUUID(),
                    new Sample(current, leader.getId(), now));
            // Non-player leaders seen for the first time fall back to their previous-tick position.
            if (previous == null && !(leader instanceof ServerPlayer) && leader.tickCount > 0)
                previous = new Sample(new GateTransitMath.Point(leader.xo, leader.yo, leader.zo),
                        leader.getId(), now - 1);
            // Only a sample of the same entity from the previous tick counts as movement.
            if (previous == null || previous.tick != now - 1 || previous.id != leader.getId()) continue;

            // Readiness is checked after the sample is stored, so history keeps updating while the
            // gate is not ready.
            if (!ready) continue;

            // Ignore jumps too large to be ordinary movement, such as teleports.
            double dx = current.x() - previous.position.x();
            double dy = current.y() - previous.position.y();
            double dz = current.z() - previous.position.z();
            // 1024 is 32 squared: a leader moving more than 32 blocks in one tick is skipped.
            if (dx * dx + dy * dy + dz * dz > 1024.0) continue;
            GateTransitMath.Body rootBody = body(leader);
            // Compares the leader's feet at both ticks in the source gate's local frame; null
            // means no crossing this tick.
            GateTransitMath.Crossing crossing = GateTransitMath.crossing(
                    from.local(rootBody.feet(previous.position)), from.local(rootBody.feet(current)),
                    rootBody.halfWidth(), rootBody.height(), age, from.radius());
            if (crossing == null) continue;

            // The 12-block leash search runs only once a crossing is found.
            completeLeashes(all, plan.order(), level);
            // Re-plan with the leashed mobs and passengers found around the group.
            plan = new TransitGroupGraph(nodes(all, level)).plan(leader.getUUID());
            claimed.addAll(plan.order());
            visited.addAll(plan.order());
            // If the re-plan chooses another leader, the group waits this tick.
            if (plan.leader() == null || !plan.leader().equals(leader.getUUID())) continue;
            GateTransitMath.Point leaderMotion = GateTransitMath.movement(
                    GateTransit.point(leader.getKnownMovement()), previous.position, current);
            java.util.List<State> states = snapshot(plan, all, leaderMotion);
            java.util.List<TransitGroupMath.Member> members = new java.util.ArrayList<>();
            // Starts from plan validity; any member still on cooldown also blocks the move.
            boolean allowed = plan.valid();
            for (State state : states) {
                members.add(new TransitGroupMath.Member(state.entity.getUUID(),
                        from.local(state.body.feet(state.original)), state.body.halfWidth(), state.body.height()));
                if (!cooldown.ready(state.entity.getUUID(), now)) allowed = false;
            }
            if (!allowed) {
                // A valid group that is only on cooldown waits silently; invalid groups are held and reported.
                if (!plan.valid()) blocked(level, states, members, from, now, age);
                continue;
            }
            // With the destination iris closed, every root of the group hits the iris instead of travelling.
            if (destination.irisInfo().isIrisClosed()) {
                boolean intercepted = false;
                Set<UUID> idsInGroup = new HashSet<>();
                for (State state : states) idsInGroup.add(state.entity.getUUID());
                // Impact roots are members with no vehicle inside the group.
                java.util.List<Entity> impactRoots = states.stream().map(s -> s.entity)
                        .filter(root -> root.getVehicle() == null
                                || !idsInGroup.contains(root.getVehicle().getUUID())).toList();
                for (Entity root : impactRoots) {
                    boolean rootImpact = destination.irisInfo().impact(root, root.position());
                    // impact is evaluated before the OR, so it runs for every root even after one
                    // was intercepted; every root also gets a cooldown. If no root is intercepted,
                    // the group goes on to travel normally.
                    intercepted = rootImpact || intercepted;
                    cooldown.arrived(root.getUUID(), now);
                }
                if (intercepted) continue;
            }

            // families maps each member to its root vehicle, so formations can keep vehicle
            // families together.
            Map<UUID, UUID> families = new LinkedHashMap<>();
            Map<UUID, Double> footOffsets = new HashMap<>();
            List<TransitGroupMath.Leash> leashes = new ArrayList<>();
            for (State state : states) {
                families.put(state.entity.getUUID(), state.entity.getRootVehicle().getUUID());
                footOffsets.put(state.entity.getUUID(), state.body.footOffsetY());
                if (state.holder != null)
                    leashes.add(new TransitGroupMath.Leash(state.entity.getUUID(), state.holder.getUUID()));
            }

            // Groups with leashed followers from other vehicle families get several formation attempts.
            boolean hasFollowers = leashes.stream().anyMatch(link ->
                    !families.get(link.mob()).equals(families.get(link.holder())));
            Map<UUID, GateTransitMath.Point> positions = new LinkedHashMap<>();
            Set<UUID> ids = new HashSet<>(plan.order());
            boolean fits = false;
            String reason = "Group cannot fit through the opening; spread out riders or gather followers closer.";

            // Groups with cross-family followers try attempts 0 to 4; others try only attempt 0.
            for (int attempt = 0; attempt <= (hasFollowers ? 4 : 0); attempt++) {
                java.util.List<TransitGroupMath.Member> formation = TransitGroupMath.gather(members, families,
                        footOffsets, leashes, leader.getUUID(), attempt, from.radius());
                // An empty formation or arrival map means that attempt has no layout.
                if (formation.isEmpty()) continue;
                Map<UUID, GateTransitMath.Point> arrivals = TransitGroupMath.arrival(formation, leader.getUUID(),
                        crossing, age, destAge, from.radius(), to.radius());
                if (arrivals.isEmpty()) continue;

                Map<UUID, GateTransitMath.Point> feetById = new HashMap<>();
                for (TransitGroupMath.Member member : formation)
                    feetById.put(member.id(), member.feet());

                positions.clear();
                boolean clear = true;
                for (State state : states) {
                    // Arrivals are in the destination's local frame and are turned into world feet
                    // positions here.
                    GateTransitMath.Point feet = to.world(arrivals.get(state.entity.getUUID()));
                    positions.put(state.entity.getUUID(), state.body.position(feet));

                    // Check the corridor between the destination mouth and the arrival spot.
                    GateTransitMath.Point local = feetById.get(state.entity.getUUID());
                    GateTransitMath.Point mouth = to.world(GateTransitMath.mouth(local, state.body.halfWidth(),
                            state.body.height(), destAge, to.radius()));
                    // The corridor spans the box at the mouth and the box at the arrival spot, so
                    // anything in between blocks the exit.
                    AABB corridor = GateTransit.box(feet, state.body.halfWidth(), state.body.height())
                            .minmax(GateTransit.box(mouth, state.body.halfWidth(), state.body.height()));
                    String obstacle = obstruction(level, state.entity, corridor, ids);
                    if (obstacle != null) {
                        clear = false;
                        // reason keeps the last obstacle found, which is what a held group
                        // reports.
                        reason = "Exit blocked for " + state.entity.getName().getString() + ": " + obstacle + ".";
                    }
                }
                if (!clear) continue;

                fits = true;
                break;
            }

            if (!fits) {
                blocked(level, states, members, from, now, age, reason);
                continue;
            }

            // Recheck the group's links and the gate connection right before moving anyone.
            if (!unchanged(states, level)) continue;
            if (!source.outgoingTravelReady() || !destination.travelReady()
                    || GateNetwork.peer(source) != destination || !GateNetwork.live(source)) continue;
            commit(level, states, positions, from, to, true);
            // Re-sampling at the arrival point makes the next tick measure movement from there,
            // not across the jump.
            history.put(leader.getUUID(), new Sample(GateTransit.point(leader.position()), leader.getId(), now));
            for (State state : states) {
                cooldown.arrived(state.entity.getUUID(), now);
                JourneyInterfaces.traveler(source, destination, state.entity);
            }
        }
        // Samples not refreshed this tick are dropped, so leaders that went out of range lose
        // their history.
        history.values().removeIf(sample -> sample.tick != now);
        messages.values().removeIf(t -> now - t > 80);
        return claimed;
    }
}
