/*
 * Queues Create trains that reach a gate and, on later server ticks, moves each whole train onto
 * the destination gate's exit track in the same dimension. queue snapshots the train's speed,
 * travel direction and standing riders into QUEUED, keyed by train id. tick re-checks the gate
 * pair and session, then calls relocate, which may return WAITING while VehicleExitChunks loads
 * the exit corridor, with the lease held in LOADING. Every finished or failed request is removed,
 * its lease closed, and RETRY blocks re-queueing that train for some ticks. clear drops all of
 * this static state, including TrainArrivalSync's.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/** Moves a complete Create train between two physical portals in its own dimension. */
public final class SameDimensionTrainTransit {
    /**
     * Snapshot taken at the portal boundary: speed and targetSpeed are written back after
     * relocation, session must still match the source connection when processed, and started is
     * the server tick used for the 200-tick timeout.
     */
    private record Request(
            Object train,
            Object carriage,
            GateBlockEntity source,
            GateBlockEntity destination,
            Object exitNode,
            boolean forward,
            double speed,
            double targetSpeed,
            List<TrainDeckPassengers.Rider> riders,
            UUID session,
            long started
    ) {}

    /**
     * Chunk lease plus the graph and front position the train had when loading began; tick keeps
     * waiting only while both stay the same.
     */
    private record Waiting(VehicleExitChunks chunks, Object graph, Vec3 front) {}

    /**
     * MOVED sets a 40-tick cooldown, BLOCKED tells nearby players, and WAITING is the only result
     * that keeps the request queued.
     */
    private enum Result {
        MOVED,
        BLOCKED,
        WAITING
    }

    /**
     * Insertion-ordered, so tick handles trains in the order they were queued; holds at most one
     * request per train id.
     */
    private static final Map<UUID, Request> QUEUED = new LinkedHashMap<>();
    /**
     * Requests holding a chunk lease; tick and clear close a lease whenever they remove its entry.
     */
    private static final Map<UUID, Waiting> LOADING = new HashMap<>();
    /**
     * Server tick before which queue ignores a train id; tick drops entries that expired more than
     * 200 ticks ago.
     */
    private static final Map<UUID, Long> RETRY = new HashMap<>();
    private static final Logger LOG = LogUtils.getLogger();

    private SameDimensionTrainTransit() {}

    /**
     * Closes every held chunk lease before emptying the maps so no requested chunks stay held.
     */
    static void clear() {
        LOADING.values().forEach(wait -> wait.chunks.close());
        LOADING.clear();
        QUEUED.clear();
        RETRY.clear();
        TrainArrivalSync.clear();
    }

    /**
     * True when the entity is a captured rider of a queued train; trains already in the
     * chunk-loading phase are skipped.
     */
    static boolean carrying(Entity entity) {
        for (var entry : QUEUED.entrySet()) {
            if (LOADING.containsKey(entry.getKey())) continue;
            for (var rider : entry.getValue().riders) if (rider.entity() == entity) return true;
        }
        return false;
    }

    /**
     * True when the status object belongs to a queued train or one TrainArrivalSync is holding; a
     * reflective failure returns false at once, without checking TrainArrivalSync.
     */
    public static boolean expectedTrackEnd(Object status) {
        for (Request request : QUEUED.values()) {
            try {
                if (request.train.getClass().getField("status").get(request.train) == status) return true;
            } catch (ReflectiveOperationException unavailable) {
                return false;
            }
        }
        return TrainArrivalSync.holdingStatus(status);
    }

    static void queue(
            Object carriage,
            GateBlockEntity source,
            GateBlockEntity destination,
            Object exitNode,
            boolean forward
    ) throws ReflectiveOperationException {
        // Nothing is queued without a carriage, a live source connection or a server-side level.
        if (carriage == null || source.connection() == null || !(source.getLevel() instanceof ServerLevel level)) return;
        Object train = carriage.getClass().getField("train").get(carriage);
        UUID id = (UUID) train.getClass().getField("id").get(train);
        long now = level.getServer().getTickCount();
        // Cooldown: a train moved at tick 1000 gets RETRY 1040, so calls up to tick 1039 return
        // here.
        if (RETRY.getOrDefault(id, 0L) > now) return;
        if (QUEUED.containsKey(id)) return;
        double speed = train.getClass().getField("speed").getDouble(train);
        double targetSpeed = train.getClass().getField("targetSpeed").getDouble(train);
        List<TrainDeckPassengers.Rider> riders;
        // A failed rider snapshot does not stop the crossing; the train is queued with no boundary
        // riders.
        try {
            riders = TrainDeckPassengers.capture((List<?>) train.getClass().getField("carriages").get(train));
        } catch (RuntimeException error) {
            LOG.warn("Could not snapshot standing train riders at the portal boundary", error);
            riders = List.of();
        }
        // Direction comes from the sign of speed; only a stopped train uses the forward argument.
        QUEUED.put(id, new Request(
                train,
                carriage,
                source,
                destination,
                exitNode,
                speed == 0 ? forward : speed > 0,
                speed,
                targetSpeed,
                List.copyOf(riders),
                source.connection().session(),
                now
        ));
    }

    /**
     * Iterates over a copy so requests can be removed from QUEUED inside the loop.
     */
    static void tick(MinecraftServer server) {
        TrainArrivalSync.tick(server);
        long now = server.getTickCount();
        RETRY.values().removeIf(t -> t < now - 200L);
        for (Map.Entry<UUID, Request> entry : new ArrayList<>(QUEUED.entrySet())) {
            UUID id = entry.getKey();
            Request request = entry.getValue();
            boolean waiting = false;
            try {
                // When the gate pair, readiness or session no longer match, continue still runs
                // finally with waiting false, so the request is dropped without a message.
                if (!GateVehicleCompat.ready(request.source)
                        || GateVehicleCompat.peer(request.source) != request.destination
                        || !request.source.outgoingTravelReady()
                        || request.source.connection() == null
                        || !request.session.equals(request.source.connection().session())) continue;
                // Requests older than 200 ticks since queue are reported and dropped.
                if (now - request.started >= 200L) {
                    message(request, "Train exit took too long to load. Try the crossing again.");
                    continue;
                }
                Waiting pending = LOADING.get(id);
                // If the train changed graph or its front moved more than one block since loading
                // began (squared distance over 1.0), the request is dropped; otherwise relocate is
                // skipped until the chunks are ready.
                if (pending != null) {
                    Object graph = request.train.getClass().getField("graph").get(request.train);
                    if (graph != pending.graph || frontPosition(request, graph).distanceToSqr(pending.front) > 1.0) continue;
                    if (!pending.chunks.ready()) {
                        waiting = true;
                        continue;
                    }
                }
                // relocate re-measures the train, so a larger corridor can still replace the
                // current lease and return WAITING again.
                Result result = relocate(id, request);
                waiting = result == Result.WAITING;
                if (result == Result.MOVED) {
                    // The 40-tick cooldown survives finally because merge keeps the larger of the
                    // two values.
                    RETRY.put(id, now + 40L);
                    GateVehicleCompat.crossed(request.source);
                } else if (result == Result.BLOCKED) {
                    message(request, "Train exit needs enough usable track for the whole train.");
                }
            } catch (ReflectiveOperationException | RuntimeException error) {
                LOG.error("Whole-train gate relocation stopped", error);
                message(request, "Train gate transfer stopped; check the game log.");
            } finally {
                // Every outcome except waiting removes the request, closes any lease and sets at
                // least a 20-tick cooldown.
                if (!waiting) {
                    QUEUED.remove(id);
                    Waiting lease = LOADING.remove(id);
                    if (lease != null) lease.chunks.close();
                    RETRY.merge(id, now + 20L, Math::max);
                }
            }
        }
    }

    /**
     * Front is the leading point of the first carriage when moving forward, otherwise the trailing
     * point of the last carriage, positioned on the given graph.
     */
    private static Vec3 frontPosition(Request request, Object graph) throws ReflectiveOperationException {
        List<?> carriages = (List<?>) request.train.getClass().getField("carriages").get(request.train);
        Object carriage = carriages.get(request.forward ? 0 : carriages.size() - 1);
        Object point = SableAccess.call(carriage, request.forward ? "getLeadingPoint" : "getTrailingPoint");
        return (Vec3) SableAccess.call(point, "getPosition", graph);
    }

    /**
     * Checks dimension, length and lane, sizes and loads an exit corridor, finds the track
     * direction, then calls Create's TrainRelocator twice: once with last argument true and, after
     * passengers and controls are captured, once with false.
     */
    private static Result relocate(UUID id, Request request) throws ReflectiveOperationException {
        ServerLevel level = (ServerLevel) request.destination.getLevel();
        Object train = request.train;
        List<?> carriages = (List<?>) train.getClass().getField("carriages").get(train);
        if (carriages.isEmpty()) return Result.BLOCKED;
        for (Object carriage : carriages) {
            for (Object dimension : (List<?>) SableAccess.call(carriage, "getPresentDimensions")) {
                if (!dimension.equals(level.dimension())) return Result.BLOCKED;
            }
        }
        // Single-element arrays let the lambdas accumulate; length is the sum of absolute steps
        // between travelling points.
        double[] length = {0};
        BiConsumer<Object, Double> sum = (point, step) -> length[0] += Math.abs(step);
        SableAccess.call(train, "forEachTravellingPointBackwards", sum);
        // Non-finite lengths or trains over 2048 blocks are refused.
        if (!Double.isFinite(length[0]) || length[0] > 2048) return Result.BLOCKED;
        Vec3 location = (Vec3) SableAccess.call(request.exitNode, "getLocation");
        GateBlockEntity gate = request.destination;
        Direction direction = gate.getBlockState().getValue(GateBlock.FACING);
        Direction right = direction.getClockWise();
        // u is the exit node's sideways offset from the gate block centre along the gate's right;
        // v is its height above the gate block. Example: facing north, right is east, node x at
        // gate x + 2.5 gives u = round(2.0) = 2.
        int u = (int) Math.round((location.x - gate.getBlockPos().getX() - 0.5) * right.getStepX()
                + (location.z - gate.getBlockPos().getZ() - 0.5) * right.getStepZ());
        int v = (int) Math.floor(location.y - gate.getBlockPos().getY());
        if (!GateRailTracks.validLane(gate, u, v)) return Result.BLOCKED;
        // The rear point is the opposite end from frontPosition.
        Object rearCarriage = carriages.get(request.forward ? carriages.size() - 1 : 0);
        Object rearPoint = SableAccess.call(
                rearCarriage,
                request.forward ? "getTrailingPoint" : "getLeadingPoint"
        );
        Object oldGraph = train.getClass().getField("graph").get(train);
        Vec3 rearPosition = (Vec3) SableAccess.call(rearPoint, "getPosition", oldGraph);
        GateTransitMath.Frame entrance = GateTransit.frame(request.source);
        // Rear depth along the entrance frame's z axis; overhang is how far any carriage body
        // corner lies beyond it.
        double rear = entrance.local(GateTransit.point(rearPosition)).z();
        double[] overhang = {0};
        // Width starts at one block and grows to half of the widest box extent across the entrance
        // frame, with fx and fz choosing which box side counts.
        double[] width = {1};
        for (Object carriage : carriages) {
            Consumer<Entity> body = entity -> {
                AABB box = entity.getBoundingBox();
                width[0] = Math.max(width[0], (Math.abs(entrance.fx()) * box.getZsize()
                        + Math.abs(entrance.fz()) * box.getXsize()) * 0.5);
                for (Vec3 corner : VehiclePortalMath.corners(box)) {
                    overhang[0] = Math.max(overhang[0], entrance.local(GateTransit.point(corner)).z() - rear);
                }
            };
            SableAccess.call(carriage, "forEachPresentEntity", body);
        }
        if (!Double.isFinite(overhang[0]) || !Double.isFinite(width[0]) || overhang[0] > 2048.0) return Result.BLOCKED;
        // Example: an overhang of 1.2 gives margin 3 + 2 = 5.
        int margin = 3 + (int) Math.ceil(overhang[0]);
        // Placement distance: margin for a forward train, margin plus the rounded-up length when
        // reversing, e.g. 5 + 31 = 36 for a 30.4-block train.
        int distance = request.forward ? margin : margin + (int) Math.ceil(length[0]);
        BlockPos lane = GateStructure.position(gate.getBlockPos(), direction, u, v);
        BlockPos tail = lane.relative(direction, distance);
        // Rails span from two blocks beyond the lane out to margin + 1 + ceil(length); the
        // corridor widens them only along the right axis, by width.
        AABB rails = new AABB(lane.relative(direction, 2))
                .minmax(new AABB(lane.relative(direction, margin + 1 + (int) Math.ceil(length[0]))));
        AABB corridor = rails.inflate(Math.abs(right.getStepX()) * width[0], 0,
                Math.abs(right.getStepZ()) * width[0]);
        // Both the corridor and the placement point must lie inside the world border.
        if (!level.getWorldBorder().isWithinBounds(corridor) || !level.getWorldBorder().isWithinBounds(tail)) return Result.BLOCKED;

        VehicleExitChunks.Area area = VehicleExitChunks.Area.covering(corridor);
        Waiting pending = LOADING.get(id);
        // An existing lease is reused only when its area contains the new one; otherwise it is
        // closed and replaced, recording the current graph and front for tick's movement check.
        if (pending == null || !pending.chunks.area.contains(area)) {
            if (pending != null) pending.chunks.close();
            Vec3 front = frontPosition(request, oldGraph);
            VehicleExitChunks chunks = VehicleExitChunks.request(level, area);
            // A null lease means the chunks could not be requested.
            if (chunks == null) return Result.BLOCKED;
            LOADING.put(id, new Waiting(chunks, oldGraph, front));
            if (!chunks.ready()) {
                // The notice is sent only when no lease existed on entry, not when a lease is
                // replaced.
                if (pending == null) message(request, "Preparing the receiving track for the whole train.");
                return Result.WAITING;
            }
        }

        // Wanted is the gate's horizontal facing, reversed for a train moving backwards.
        Vec3 wanted = new Vec3(direction.getStepX(), 0, direction.getStepZ())
                .scale(request.forward ? 1 : -1);
        Vec3 look = lookAlongTrack(level, tail, wanted);
        if (look == null) return Result.BLOCKED;
        Class<?> relocator = Class.forName("com.simibubi.create.content.trains.entity.TrainRelocator");
        // A false result from the call with last argument true blocks the crossing before any
        // passenger or control state is captured.
        if (!(boolean) SableAccess.call(relocator, "relocate", train, level, tail, null, false, look, true)) return Result.BLOCKED;
        Object runtime = train.getClass().getField("runtime").get(train);
        // The paused flag is read now and written back after transitInterrupted.
        boolean paused = runtime.getClass().getField("paused").getBoolean(runtime);
        List<TrainDeckPassengers.Rider> standingPassengers = TrainDeckPassengers.capture(carriages);
        // When no lease existed on entry, riders snapshotted at the boundary are merged with those
        // found now.
        if (pending == null) {
            standingPassengers = TrainDeckPassengers.merge(request.riders, standingPassengers);
        }
        TrainControlTransit.capture(request.carriage, request.source, request.destination);
        if (!(boolean) SableAccess.call(relocator, "relocate", train, level, tail, null, false, look, false)) return Result.BLOCKED;
        // LOADING always holds this id here, because a missing or too-small lease was put above;
        // the lease is marked before tick's finally closes it.
        LOADING.get(id).chunks.keepForArrival();
        // Restores the speeds captured at queue time.
        train.getClass().getField("speed").setDouble(train, request.speed);
        train.getClass().getField("targetSpeed").setDouble(train, request.targetSpeed);
        SableAccess.call(runtime, "transitInterrupted");
        runtime.getClass().getField("paused").setBoolean(runtime, paused);
        // Portal slices of all carriages are cleared before any carriage is aligned.
        for (Object carriage : carriages) TrainPoseSync.clearPortalSlice(carriage, level);
        for (Object carriage : carriages) {
            SableAccess.call(carriage, "alignEntity", level);
            Consumer<Entity> notify = entity -> {
                try {
                    TrainPoseSync.resetMotion(entity);
                    // Each carriage entity gets 10 ticks of nonDamageTicks and a relocation packet
                    // to tracking clients; a failure is logged for that entity only.
                    entity.getClass().getField("nonDamageTicks").setInt(entity, 10);
                    Object packet = Class.forName("com.simibubi.create.content.contraptions.ContraptionRelocationPacket")
                            .getConstructor(int.class).newInstance(entity.getId());
                    Object network = Class.forName("net.createmod.catnip.platform.CatnipServices").getField("NETWORK").get(null);
                    SableAccess.call(network, "sendToClientsTrackingEntity", entity, packet);
                } catch (ReflectiveOperationException error) {
                    LOG.error("Could not notify train relocation clients", error);
                }
            };
            SableAccess.call(carriage, "forEachPresentEntity", notify);
        }
        // Passengers are restored only after every carriage has been aligned.
        TrainDeckPassengers.restore(standingPassengers);
        try {
            // A failed arrival sync is logged, but the train still counts as moved.
            TrainArrivalSync.begin(train, standingPassengers, level);
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOG.error("Train transferred, but its client arrival snapshot could not be started", error);
        }
        return Result.MOVED;
    }

    /**
     * Returns wanted or its reverse when a probe point placed on the track at pos, travelling 1/8
     * block, moves along wanted; null when pos is not track or neither try does.
     */
    private static Vec3 lookAlongTrack(ServerLevel level, BlockPos pos, Vec3 wanted) throws ReflectiveOperationException {
        Object block = level.getBlockState(pos).getBlock();
        Class<?> track = Class.forName("com.simibubi.create.content.trains.track.ITrackBlock");
        if (!track.isInstance(block)) return null;
        Class<?> helper = Class.forName("com.simibubi.create.content.trains.graph.TrackGraphHelper");
        Class<?> point = Class.forName("com.simibubi.create.content.trains.entity.TravellingPoint");
        Class<?> node = Class.forName("com.simibubi.create.content.trains.graph.TrackNode");
        Class<?> edge = Class.forName("com.simibubi.create.content.trains.graph.TrackEdge");
        Object straight = Class.forName("com.simibubi.create.content.trains.entity.TravellingPoint$SteerDirection")
                .getField("NONE").get(null);
        // Tries the wanted direction first, then the opposite.
        for (int sign : new int[]{1, -1}) {
            Vec3 look = wanted.scale(sign);
            Object axis = SableAccess.call(block, "getNearestTrackAxis", level, pos, level.getBlockState(pos), look);
            Object location = SableAccess.call(
                    helper,
                    "getGraphLocationAt",
                    level,
                    pos,
                    SableAccess.call(axis, "getSecond"),
                    SableAccess.call(axis, "getFirst")
            );
            if (location == null) continue;
            Object graph = location.getClass().getField("graph").get(location);
            Object ends = location.getClass().getField("edge").get(location);
            Object fromNode = SableAccess.call(graph, "locateNode", SableAccess.call(ends, "getFirst"));
            Object toNode = SableAccess.call(graph, "locateNode", SableAccess.call(ends, "getSecond"));
            // Positions whose edge nodes or connection are missing from the graph are skipped.
            if (fromNode == null || toNode == null) continue;
            Object trackEdge = ((Map<?, ?>) SableAccess.call(graph, "getConnectionsFrom", fromNode)).get(toNode);
            if (trackEdge == null) continue;
            double offset = location.getClass().getField("position").getDouble(location);
            Object probe = point.getConstructor(node, node, edge, double.class, boolean.class)
                    .newInstance(fromNode, toNode, trackEdge, offset, false);
            Vec3 before = (Vec3) SableAccess.call(probe, "getPosition", graph);
            Object selector = SableAccess.call(probe, "steer", straight, new Vec3(0, 1, 0));
            SableAccess.call(probe, "travel", graph, 1.0 / 8.0, selector);
            Vec3 after = (Vec3) SableAccess.call(probe, "getPosition", graph);
            // Tested against wanted rather than look, so a reversed look is returned only if the
            // probe still moves along wanted.
            if (after.subtract(before).dot(wanted) > 0.01) return look;
        }
        return null;
    }

    /**
     * Shows the text in the action bar of players within 64 blocks of the source gate (squared
     * distance under 4096).
     */
    private static void message(Request request, String text) {
        if (!(request.source.getLevel() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(request.source.getBlockPos().getCenter()) < 64 * 64) {
                player.displayClientMessage(Component.literal(text), true);
            }
        }
    }
}
