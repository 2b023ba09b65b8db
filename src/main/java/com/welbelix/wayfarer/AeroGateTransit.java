/*
 * Detects physics-body aircraft flying into an open outgoing Stargate and moves the whole
 * connected assembly, with its riders, to the paired gate. Each server tick, tick samples every
 * nearby body and looks for a front-to-back crossing of the gate plane between two consecutive
 * ticks. A crossing then has to pass the part-count, aperture-fit and exit-space checks before
 * prepareExit runs. prepareExit either parks the aircraft in WAITING while exit chunks load,
 * holding it at the entrance, or calls transfer, which moves the parts and occupants and rolls
 * everything back on failure. All state is static and shared by every gate, initialize must
 * succeed before anything else does work, and clear releases every pending chunk request.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;
import com.welbelix.wayfarer.core.GateTransitMath;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

/**
 * Static-only holder with a private constructor. Every map is keyed by a gate or by a body or
 * player UUID, and api stays null when the physics library is absent, so the entry points return
 * early.
 */
final class AeroGateTransit {
    /**
     * Null until initialize succeeds; attached and tick treat null as "feature disabled".
     */
    private static SableAccess api;
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Bounds center, body anchor position and the server tick they were read on. A crossing is
     * only judged against a sample from exactly the previous tick.
     */
    private record Sample(Vec3 center, Vec3 position, long tick) {}
    /**
     * Weak keys let sample maps of unloaded gates be collected. Each inner map is keyed by body id
     * and is pruned every tick to the bodies still in range.
     */
    private static final Map<GateBlockEntity, Map<UUID, Sample>> SAMPLES = new WeakHashMap<>();
    /**
     * Tick until which a body id may not start a new crossing. It is set to now + 40 for every
     * part after a transfer, and the entry is purged once it is 200 ticks past that value.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();
    /**
     * Last tick a status message was shown to each player, used by blocked to allow at most one
     * message per 40 ticks.
     */
    private static final Map<UUID, Long> MESSAGES = new HashMap<>();
    /**
     * At most one pending exit per source gate. Its chunk request must be closed whenever the
     * entry is removed.
     */
    private static final Map<GateBlockEntity, Waiting> WAITING = new HashMap<>();
    /**
     * Per-part capture taken before moving anything. For same-dimension moves the tag stays empty
     * and devices stays null; the pose and velocities are what rollback restores.
     */
    private record Body(Object value, UUID id, CompoundTag original, AircraftBlockEntityData.Snapshot devices, Vector3d position, Quaterniond rotation, Vector3d linear, Vector3d angular) {}
    /**
     * parent is the vehicle UUID used for reseating, and body is the owning part id. local means
     * the entity sits inside the part's plot, so it keeps its raw position; otherwise deckPoint
     * holds its position in part-local coordinates.
     */
    private record Occupant(Entity entity, UUID parent, UUID body, boolean local, Vec3 position, Vec3 deckPoint, Vec3 velocity, float yaw, float pitch) {}
    /**
     * Per-part velocities recorded before hold zeroes them, so a parked aircraft leaves the exit
     * at its original speed.
     */
    private record Motion(Vector3d linear, Vector3d angular) {}
    /**
     * Everything a retry needs. The session and destination let tick drop the wait if the
     * connection changes, and heldCenter is the center after hold, used to check that the same
     * aircraft is still parked.
     */
    private record Waiting(UUID aircraft, GateBlockEntity destination, UUID session,
        Map<UUID, Motion> motion, Vec3 approach, Vec3 heldCenter, long expires, VehicleExitChunks chunks) {}

    private AeroGateTransit() {}

    /**
     * Closes every pending chunk request before dropping the maps, so no request outlives the
     * cleared state.
     */
    static void clear() {
        WAITING.values().forEach(wait -> wait.chunks.close());
        WAITING.clear();
        SAMPLES.clear();
        COOLDOWN.clear();
        MESSAGES.clear();
    }

    /**
     * No-op when nothing is pending; otherwise the entry is removed first and then its chunk
     * request is closed.
     */
    static void cancel(GateBlockEntity gate) {
        Waiting wait = WAITING.remove(gate);
        if (wait != null) {
            wait.chunks.close();
        }
    }

    /**
     * Drops waits that have timed out or whose source or destination gate entity was removed. Only
     * timeouts notify nearby players. Removal goes through the iterator so the map can be edited
     * while it is walked.
     */
    static void expire(long now) {
        Iterator<Map.Entry<GateBlockEntity, Waiting>> iterator = WAITING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<GateBlockEntity, Waiting> entry = iterator.next();
            Waiting wait = entry.getValue();
            if (now >= wait.expires || entry.getKey().isRemoved() || wait.destination.isRemoved()) {
                iterator.remove();
                wait.chunks.close();
                // The source level comes from the map key, so the message goes to players near the
                // held aircraft, not at the destination.
                if (now >= wait.expires && entry.getKey().getLevel() instanceof ServerLevel source) {
                    blocked(source, wait.heldCenter,
                        "Aircraft exit took too long to load. Try the crossing again.");
                }
            }
        }
    }

    /**
     * Only runs when the "sable" mod is loaded. Any reflective, runtime or linkage failure during
     * setup leaves api null, which turns every aircraft path off.
     */
    static void initialize() {
        if (!ModList.get().isLoaded("sable")) {
            return;
        }
        try {
            api = new SableAccess();
            LOG.info("SG Mobs Aeronautics/Sable whole-aircraft gate bridge enabled");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            api = null;
            LOG.error("Sable aircraft gate bridge unavailable", error);
        }
    }

    /**
     * True when the entity or its root vehicle is inside or tracked by a physics body, or when the
     * entity is supported by one. A reflection failure counts as not attached.
     */
    static boolean attached(Entity entity) {
        if (api == null) {
            return false;
        }
        try {
            return api.containing(entity) != null || api.tracking(entity) != null
                || api.containing(entity.getRootVehicle()) != null || api.tracking(entity.getRootVehicle()) != null
                || api.supporting(entity) != null;
        } catch (ReflectiveOperationException error) {
            return false;
        }
    }

    /**
     * Runs once per source gate per tick and returns early without api, a server level, readiness
     * or a peer gate.
     */
    static void tick(GateBlockEntity gate) {
        if (api == null || !(gate.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // A gate that stops being ready forgets its samples and pending exit, so an old sample
        // cannot combine with a later one into a false crossing.
        if (!gate.travelReady() || !GateVehicleCompat.ready(gate)) {
            SAMPLES.remove(gate);
            cancel(gate);
            return;
        }
        GateBlockEntity destination = GateVehicleCompat.peer(gate);
        if (destination == null) {
            return;
        }
        // Server tick count used consistently for samples, cooldowns and wait expiry.
        long now = level.getServer().getTickCount();
        Map<UUID, Sample> samples = SAMPLES.computeIfAbsent(gate, ignored -> new HashMap<>());
        Set<UUID> seen = new HashSet<>();
        Waiting waiting = WAITING.get(gate);
        // A pending exit is invalid once the peer gate instance differs, the connection is gone or
        // its session changed, or the gate no longer sends outward.
        if (waiting != null && (waiting.destination != destination
            || gate.connection() == null || !waiting.session.equals(gate.connection().session())
            || !gate.outgoingTravelReady())) {
            cancel(gate);
            waiting = null;
        }
        try {
            Object container = api.container(level);
            if (container == null) {
                return;
            }
            // Iterates over a copy, so bodies that a transfer removes or loads during the loop do
            // not disturb iteration.
            for (Object body : new ArrayList<Object>((List<?>) SableAccess.call(container, "getAllSubLevels"))) {
                UUID id = api.id(body);
                AABB bounds = api.bounds(body);
                Vec3 center = bounds.getCenter();
                // The parked aircraft for this gate is a retry: it skips the range and crossing
                // tests and goes straight to revalidation.
                boolean retry = waiting != null && waiting.aircraft.equals(id);
                // Skips non-finite centers and, unless retrying, bodies farther than max(64,
                // radius + 32) from the portal center. For example, radius 3 gives 64 blocks
                // (squared 4096), and radius 40 gives 72.
                if (!Double.isFinite(center.x) || !Double.isFinite(center.y) || !Double.isFinite(center.z)
                    || !retry && center.distanceToSqr(gate.portalCenter())
                        > Math.pow(Math.max(64.0, gate.portalRadius() + 32.0), 2.0)) {
                    continue;
                }
                // Only in-range bodies count as seen. That set prunes samples and decides whether
                // the parked aircraft is still present.
                seen.add(id);
                Vec3 position = mc(api.position(body));
                // The sample is replaced every tick, even when the body is skipped below, so the
                // next tick compares against this one.
                Sample old = samples.put(id, new Sample(center, position, now));
                GateTransitMath.Frame frame = GateTransit.frame(gate);
                if (!retry) {
                    // A new crossing needs a sample from exactly the previous tick and no active
                    // cooldown on this body id.
                    if (old == null || old.tick != now - 1 || COOLDOWN.getOrDefault(id, 0L) > now) {
                        continue;
                    }
                    // Crossing means local z was positive last tick and is now zero or negative. A
                    // center that jumps more than 32 blocks in one tick (32² = 1024) is ignored.
                    double before = frame.local(GateTransit.point(old.center)).z();
                    double after = frame.local(GateTransit.point(center)).z();
                    if (before <= 0.0 || after > 0.0 || center.distanceToSqr(old.center) > 1024.0) {
                        continue;
                    }
                }
                // Connected parts come from the helper object. The sampled body is appended when
                // missing, so the chain always contains it.
                @SuppressWarnings("unchecked")
                List<Object> chain = new ArrayList<Object>((Collection<Object>) SableAccess
                    .call(api.helper, "getConnectedChain", body));
                if (!chain.contains(body)) {
                    chain.add(body);
                }
                // Assemblies above 64 parts are refused. A retry also releases its pending exit.
                if (chain.size() > 64) {
                    if (retry) {
                        cancel(gate);
                    }
                    blocked(level, center,
                        "Aircraft has too many connected physics parts for gate transport.");
                    continue;
                }
                // group is the union of all part bounds. flightBody is the largest part by volume;
                // the strict comparison keeps the earlier part on ties.
                AABB group = bounds;
                Object flightBody = body;
                double largestVolume = bounds.getXsize() * bounds.getYsize() * bounds.getZsize();
                for (Object part : chain) {
                    AABB partBounds = api.bounds(part);
                    group = group.minmax(partBounds);
                    double volume = partBounds.getXsize() * partBounds.getYsize() * partBounds.getZsize();
                    if (volume > largestVolume) {
                        largestVolume = volume;
                        flightBody = part;
                    }
                }
                // New crossings must also pass AircraftGateCrossing.overlaps for the combined box
                // between the two sampled centers.
                if (!retry && !AircraftGateCrossing.overlaps(frame, group, old.center, center)) {
                    continue;
                }
                // A receiving gate pushes the aircraft back out instead of letting it through
                // backwards.
                if (!gate.outgoingTravelReady()) {
                    hold(chain, frame, group);
                    blocked(level, center, "Aircraft cannot travel backwards through a receiving wormhole.");
                    LOG.warn(
                        "Aircraft reverse travel stopped: aircraft={}, gate={}, peer={}, dimension={}, motion={}, bounds={}",
                        id, gate.getBlockPos(), destination.getBlockPos(),
                        level.dimension().location(), position.subtract(old.position), group);
                    continue;
                }
                // A retry requires the assembly center to be within 4 blocks of where it was held
                // (4² = 16) and exactly the same set of part ids; otherwise the wait is dropped.
                if (retry) {
                    if (group.getCenter().distanceToSqr(waiting.heldCenter) > 16.0
                        || !sameAircraft(chain, waiting.motion.keySet())) {
                        cancel(gate);
                        waiting = null;
                        continue;
                    }
                    // While chunks are still loading, the aircraft is only pushed again once its
                    // deepest corner has drifted below local z 0.25.
                    if (!waiting.chunks.ready()) {
                        if (entranceEdge(frame, group) < 0.25) {
                            hold(chain, frame, group);
                        }
                        continue;
                    }
                } else if (WAITING.containsKey(gate)) {
                    hold(chain, frame, group);
                    blocked(level, center, "The Stargate is preparing an exit for another aircraft.");
                    continue;
                }
                // A retry reuses the approach measured at the first attempt, because hold has
                // since zeroed the aircraft's velocity.
                Vec3 approach = retry
                    ? waiting.approach
                    : approachMotion(flightBody, center.subtract(old.center), position.subtract(old.position));
                AircraftApertureFit.Report report;
                AircraftApertureFit.Result fit;
                // Any failure in the shape inspection stops transport, holds the aircraft and logs
                // the gate position.
                try {
                    report = AircraftApertureFit.inspect(api, chain, frame, approach);
                    fit = report.result();
                } catch (ReflectiveOperationException | RuntimeException error) {
                    if (retry) {
                        cancel(gate);
                    }
                    hold(chain, frame, group);
                    blocked(level, center, "Aircraft shape could not be verified; transport stopped safely.");
                    LOG.error("Aircraft aperture check failed at {}", gate.getBlockPos(), error);
                    continue;
                }
                if (fit != AircraftApertureFit.Result.FITS) {
                    if (retry) {
                        cancel(gate);
                    }
                    hold(chain, frame, group);
                    // Each non-fitting result maps to its own message; any result not listed gets
                    // the generic plot-data message.
                    blocked(level, center, switch (fit) {
                        case TOO_LARGE -> "Aircraft does not fit through the Stargate opening.";
                        case NO_APPROACH -> "Aircraft is not moving into the Stargate opening.";
                        case SCAN_LIMIT -> "Aircraft shape scan exceeded its safety limit.";
                        case EMPTY_SHAPE -> "Aircraft plot contains no readable blocks.";
                        case INVALID_SHAPE -> "Aircraft plot has invalid bounds.";
                        default -> "Aircraft plot data is unavailable; transport stopped safely.";
                    });
                    LOG.warn(
                        "Aircraft aperture check stopped: reason={}, aircraft={}, gate={}, dimension={}, motion={}, sampledPoseMotion={}, part={}, storageBlock={}, blockState={}, worldCorner={}, projectedRadius={}, apertureRadius={}",
                        fit, id, gate.getBlockPos(), level.dimension().location(), approach,
                        position.subtract(old.position), report.part(), report.block(), report.blockState(), report.corner(),
                        report.projectedRadius(), frame.radius());
                    continue;
                }
                // prepareExit returns true only after a completed transfer. Only then does the
                // gate record the crossing and every part get a 40-tick cooldown.
                if (prepareExit(level, (ServerLevel) destination.getLevel(), gate, destination,
                    id, chain, group, approach, retry ? waiting : null, now)) {
                    GateVehicleCompat.crossed(gate);
                    for (Object part : chain) {
                        COOLDOWN.put(api.id(part), now + 40L);
                    }
                }
                // The retry is consumed here. prepareExit may have stored a fresh Waiting, but the
                // local is cleared so later bodies in this loop are not treated as retries.
                if (retry) {
                    waiting = null;
                }
            }
            // The parked aircraft has left range or disappeared, so its exit request is released.
            if (waiting != null && !seen.contains(waiting.aircraft)) {
                cancel(gate);
            }
            samples.keySet().retainAll(seen);
            // Cooldowns are purged 200 ticks after they lapse, keeping the map from growing
            // without bound.
            COOLDOWN.values().removeIf(expires -> expires < now - 200L);
        } catch (ReflectiveOperationException | RuntimeException error) {
            cancel(gate);
            LOG.error("Aircraft gate crossing aborted at {}", gate.getBlockPos(), error);
        }
    }

    /**
     * Tries the physics velocity of the largest part and falls back to null when it cannot be
     * read. AircraftApproach.choose then decides between it and the observed center and anchor
     * displacements.
     */
    private static Vec3 approachMotion(Object body, Vec3 centerMotion, Vec3 anchorMotion) {
        Vec3 physics = null;
        try {
            physics = mc((Vector3dc) SableAccess.call(api.physics(body), "getLinearVelocity",
                body, new Vector3d()));
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOG.debug("Aircraft approach velocity unavailable; using observed center movement", error);
        }
        return AircraftApproach.choose(physics, centerMotion, anchorMotion);
    }

    /**
     * Shows the reason on the action bar to players within 64 blocks (64² = 4096), at most once
     * per 40 ticks each. The -100 default lets a player's first message through at any tick.
     */
    private static void blocked(ServerLevel level, Vec3 center, String reason) {
        long now = level.getServer().getTickCount();
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center) < 4096.0
                && now - MESSAGES.getOrDefault(player.getUUID(), -100L) >= 40L) {
                player.displayClientMessage(Component.literal(reason), true);
                MESSAGES.put(player.getUUID(), now);
            }
        }
    }

    /**
     * Copies a Minecraft vector into a new mutable JOML vector.
     */
    private static Vector3d joml(Vec3 p) {
        return new Vector3d(p.x, p.y, p.z);
    }

    /**
     * Copies a JOML vector's components into a new Minecraft vector.
     */
    private static Vec3 mc(Vector3dc p) {
        return new Vec3(p.x(), p.y(), p.z());
    }

    /**
     * Maps a direction (velocity, not position) from the source gate frame into the destination
     * frame.
     */
    private static Vector3d rotate(GateTransitMath.Frame from, GateTransitMath.Frame to, Vector3dc p) {
        return joml(VehiclePortalMath.vector(from, to, mc(p)));
    }

    /**
     * Returns the smallest gate-local z over the box corners, that is, how far the box reaches
     * past the gate plane. Negative values mean it is partly through.
     */
    private static double entranceEdge(GateTransitMath.Frame frame, AABB bounds) {
        double min = Double.MAX_VALUE;
        for (Vec3 corner : VehiclePortalMath.corners(bounds)) {
            min = Math.min(min, frame.local(GateTransit.point(corner)).z());
        }
        return min;
    }

    /**
     * Pushes the whole assembly horizontally along the frame's fx/fz so the deepest corner sits at
     * local z 0.85. For example, an edge of -1.2 gives a shift of 2.05, while an edge of 1.0 gives
     * 0 but still zeroes all velocities. The chain must be non-empty, because the level comes from
     * its first part.
     */
    private static Vec3 hold(List<Object> chain, GateTransitMath.Frame frame, AABB bounds)
        throws ReflectiveOperationException {
        double shift = Math.max(0.0, 0.85 - entranceEdge(frame, bounds));
        Set<Object> assembly = new HashSet<>(chain);
        ServerLevel level = (ServerLevel) SableAccess.call(chain.get(0), "getLevel");
        List<Entity> riders = new ArrayList<>();
        // Riders are entities tracking any part without being inside a plot. They are collected
        // before the bodies move.
        for (Entity entity : level.getAllEntities()) {
            if (api.containing(entity) == null && assembly.contains(api.tracking(entity))) {
                riders.add(entity);
            }
        }
        for (Object body : chain) {
            Vector3d p = api.position(body);
            p.add(frame.fx() * shift, 0.0, frame.fz() * shift);
            api.move(body, p, api.orientation(body), new Vector3d(), new Vector3d());
        }
        for (Entity rider : riders) {
            // The rider's tracking is read before the move and reapplied after it, so it stays
            // bound to the same part.
            Object tracking = api.tracking(rider);
            move(rider, level, rider.position().add(frame.fx() * shift, 0.0, frame.fz() * shift),
                Vec3.ZERO, rider.getYRot(), rider.getXRot());
            SableRingSpace.track(rider, tracking);
        }
        // The shifted center becomes Waiting.heldCenter, which the retry's 4-block check compares
        // against.
        return bounds.getCenter().add(frame.fx() * shift, 0.0, frame.fz() * shift);
    }

    /**
     * Set equality by size and membership. The chain ids are expected to be distinct, so equal
     * sizes plus full containment means equal sets.
     */
    private static boolean sameAircraft(List<Object> chain, Set<UUID> parts) throws ReflectiveOperationException {
        if (chain.size() != parts.size()) {
            return false;
        }
        for (Object part : chain) {
            if (!parts.contains(api.id(part))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads current linear and angular velocity for every part, keyed by id. It must run before
     * hold, which zeroes them.
     */
    private static Map<UUID, Motion> flightMotion(List<Object> chain)
        throws ReflectiveOperationException {
        Map<UUID, Motion> motion = new HashMap<>();
        for (Object part : chain) {
            Object physics = api.physics(part);
            motion.put(api.id(part), new Motion(
                (Vector3d) SableAccess.call(physics, "getLinearVelocity", part, new Vector3d()),
                (Vector3d) SableAccess.call(physics, "getAngularVelocity", part, new Vector3d())));
        }
        return motion;
    }

    /**
     * Checks the mapped exit box, then requests temporary chunks around it. While they load, the
     * aircraft is parked in WAITING; once loaded, the exit clearance is checked and transfer runs.
     * Returns true only when the aircraft actually moved.
     */
    private static boolean prepareExit(ServerLevel source, ServerLevel target, GateBlockEntity gate,
                                       GateBlockEntity destination, UUID aircraft, List<Object> chain,
                                       AABB bounds, Vec3 approach, Waiting previous, long now)
        throws ReflectiveOperationException {
        GateTransitMath.Frame from = GateTransit.frame(gate);
        GateTransitMath.Frame to = GateTransit.frame(destination);
        double clearance = VehiclePortalMath.clearance(from, bounds);
        AABB exit = VehiclePortalMath.bounds(from, to, bounds, clearance);
        String problem = GateTransit.boundsProblem(target, exit);
        // Exit bounds are invalid, so any pending exit is released and the aircraft is pushed
        // back.
        if (problem != null) {
            cancel(gate);
            rejectExit(source, target, gate, destination, bounds, exit, problem);
            hold(chain, from, bounds);
            return false;
        }
        // An earlier request is reused only if its area contains the area needed now. Otherwise it
        // is cancelled before a new one is requested.
        VehicleExitChunks.Area area = VehicleExitChunks.Area.covering(exit);
        boolean reuse = previous != null && previous.chunks.area.contains(area);
        if (!reuse) {
            cancel(gate);
        }
        VehicleExitChunks chunks = reuse ? previous.chunks : VehicleExitChunks.request(target, area);
        // A null request means the area exceeds the temporary loading limit.
        if (chunks == null) {
            rejectExit(source, target, gate, destination, bounds, exit,
                "vehicle exit exceeds the temporary chunk loading limit");
            hold(chain, from, bounds);
            return false;
        }
        try {
            if (!chunks.ready()) {
                // Motion and expiry come from the first attempt, so the 200-tick deadline does not
                // restart on every retry. The notice is only shown the first time.
                Map<UUID, Motion> motion = previous == null ? flightMotion(chain) : previous.motion;
                Vec3 held = hold(chain, from, bounds);
                long expires = previous == null ? now + 200L : previous.expires;
                WAITING.put(gate, new Waiting(aircraft, destination,
                    gate.connection().session(), motion, approach, held, expires, chunks));
                if (previous == null) {
                    blocked(source, bounds.getCenter(),
                        "Preparing the aircraft exit. Hold position at the gate.");
                }
                return false;
            }
            // Leaving WAITING here means the finally block closes these chunks after the transfer,
            // whether or not it succeeded.
            WAITING.remove(gate);
            problem = GateTransit.clearanceProblem(target, null, exit);
            if (problem != null) {
                rejectExit(source, target, gate, destination, bounds, exit, problem);
                hold(chain, from, bounds);
                return false;
            }
            boolean moved = transfer(source, target, gate, destination, chain, bounds, clearance,
                previous == null ? Map.of() : previous.motion);
            if (moved) {
                // On success the chunks are kept for the arrival, and the finally block still
                // closes this handle.
                chunks.keepForArrival();
            } else {
                hold(chain, from, bounds);
            }
            return moved;
        } finally {
            // Closes the request unless it is the one still stored for this gate, which happens
            // only when the aircraft was just parked.
            Waiting waiting = WAITING.get(gate);
            if (waiting == null || waiting.chunks != chunks) {
                chunks.close();
            }
        }
    }

    /**
     * Logs the failed exit with both gate positions and the exit box, and shows the reason to
     * players near the aircraft.
     */
    private static void rejectExit(ServerLevel source, ServerLevel target, GateBlockEntity gate,
                                   GateBlockEntity destination, AABB bounds, AABB exit,
                                   String problem) {
        LOG.warn(
            "Aircraft exit check stopped: reason={}, source={} at {}, destination={} at {}, exitBounds={}",
            problem, source.dimension().location(), gate.getBlockPos(), target.dimension().location(),
            destination.getBlockPos(), exit);
        blocked(source, bounds.getCenter(), "Aircraft exit blocked: " + problem + ".");
    }

    /**
     * Moves every part and every entity aboard to the destination gate. Everything is captured and
     * validated first, then applied in order: plots, velocities, computers, occupants, seats,
     * leashes, source removal. On any failure the source is restored.
     */
    private static boolean transfer(ServerLevel source, ServerLevel target, GateBlockEntity gate,
                                    GateBlockEntity destination, List<Object> chain, AABB bounds,
                                    double clearance, Map<UUID, Motion> approachMotion)
        throws ReflectiveOperationException {
        GateTransitMath.Frame from = GateTransit.frame(gate);
        GateTransitMath.Frame to = GateTransit.frame(destination);
        Object sourceContainer = api.container(source);
        Object targetContainer = api.container(target);
        if (targetContainer == null) {
            return false;
        }
        // Only cross-dimension moves serialize the parts and reload them in the target. Same-level
        // moves reposition the existing bodies.
        boolean cross = source != target;
        List<UUID> ids = new ArrayList<>();
        for (Object part : chain) {
            ids.add(api.id(part));
        }
        // try-with-resources closes the computer transfer on every exit path, including the early
        // false returns below.
        try (AircraftComputers.Transfer computers = AircraftComputers.begin(cross, chain, source)) {

        List<Body> bodies = new ArrayList<>();
        // Capture loop; nothing has been moved yet, so every false return here leaves the source
        // assembly untouched.
        for (Object part : chain) {
            UUID partId = api.id(part);
            CompoundTag original = new CompoundTag();
            AircraftBlockEntityData.Snapshot devices = null;
            if (cross) {
                try {
                    devices = AircraftBlockEntityData.capture(part, source.registryAccess());
                    // Each part is serialized with the full id list, and the device snapshot and
                    // balloon data are written into the copied tag.
                    Object data = SableAccess.call(api.serializer, "toData", part, ids);
                    original = ((CompoundTag) SableAccess.call(data, "fullTag")).copy();
                    devices.writeInto(original);
                    AircraftBalloonData.capture(part, source, original);
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    LOG.error(
                        "Aircraft device snapshot failed; source assembly was not moved: part={}, source={} at {}, destination={} at {}",
                        partId, source.dimension().location(), gate.getBlockPos(),
                        target.dimension().location(), destination.getBlockPos(), failure);
                    blocked(source, bounds.getCenter(),
                        "Aircraft device data could not be saved. Nothing was moved; check the server log.");
                    return false;
                }
            }
            Object physics = api.physics(part);
            Vector3d linear = (Vector3d) SableAccess.call(physics, "getLinearVelocity",
                part, new Vector3d());
            Vector3d angular = (Vector3d) SableAccess.call(physics, "getAngularVelocity",
                part, new Vector3d());
            bodies.add(new Body(part, partId, original, devices, api.position(part), api.orientation(part),
                linear, angular));
            // The target must not already hold a body at the same plot coordinates or with the
            // same id.
            if (cross) {
                CompoundTag plot = original.getCompound("plot");
                if (SableAccess.call(targetContainer, "getSubLevel",
                        plot.getInt("plot_x"), plot.getInt("plot_z")) != null
                    || SableAccess.call(targetContainer, "getSubLevel", partId) != null) {
                    LOG.warn("Aircraft destination storage slot is occupied: part={}, dimension={}, plot=[{}, {}]",
                        partId, target.dimension().location(), plot.getInt("plot_x"), plot.getInt("plot_z"));
                    blocked(source, bounds.getCenter(),
                        "Aircraft storage slot is occupied in the destination dimension; nothing was moved.");
                    return false;
                }
                // Plot coordinates only carry over between containers with the same layout.
                if (!SableAccess.call(sourceContainer, "getOrigin")
                    .equals(SableAccess.call(targetContainer, "getOrigin"))
                    || !SableAccess.call(sourceContainer, "getLogPlotSize")
                    .equals(SableAccess.call(targetContainer, "getLogPlotSize"))) {
                    return false;
                }
            }
        }

        // Occupants are entities inside or tracking a part. Others touching the bounds grown by
        // 0.75 are checked for a supporting part instead.
        Set<Object> group = new HashSet<>(chain);
        List<Occupant> occupants = new ArrayList<>();
        for (Entity entity : source.getAllEntities()) {
            Object local = api.containing(entity);
            Object tracking = api.tracking(entity);
            if (local == null && !group.contains(tracking)
                && bounds.inflate(0.75).intersects(entity.getBoundingBox())) {
                tracking = api.supporting(entity);
            }
            if (!group.contains(local) && !group.contains(tracking)) {
                continue;
            }
            // A train found aboard stops the whole transfer before anything moves.
            if (GateVehicleCompat.train(entity)) {
                blocked(source, bounds.getCenter(),
                    "A train aboard an aircraft must use its own rail transfer first.");
                return false;
            }
            UUID parent = entity.getVehicle() == null ? null : entity.getVehicle().getUUID();
            // The owner is the plot the entity is inside, or else the part it tracks or stands on.
            // Non-local entities store their position in that part's local frame.
            Object owner = local == null ? tracking : local;
            occupants.add(new Occupant(entity, parent, api.id(owner), local != null,
                entity.position(),
                local != null ? entity.position() : api.localPoint(owner, entity.position()),
                entity.getDeltaMovement(), entity.getYRot(), entity.getXRot()));
        }

        Set<UUID> occupied = new HashSet<>();
        for (Occupant occupant : occupants) {
            occupied.add(occupant.entity.getUUID());
        }
        // Walks the growing list, so passengers of passengers are also added. The occupied set
        // prevents adding the same entity twice, and each child inherits its parent's part.
        for (int i = 0; i < occupants.size(); i++) {
            for (Entity child : occupants.get(i).entity.getPassengers()) {
                if (occupied.add(child.getUUID())) {
                    Occupant parent = occupants.get(i);
                    Object local = api.containing(child);
                    // The lookup rethrows a reflection error unchecked, because lambdas cannot
                    // throw checked exceptions.
                    Object owner = chain.stream().filter(candidate -> {
                        try {
                            return api.id(candidate).equals(parent.body);
                        } catch (ReflectiveOperationException error) {
                            throw new IllegalStateException(error);
                        }
                    }).findFirst().orElseThrow();
                    occupants.add(new Occupant(child, parent.entity.getUUID(), parent.body, local != null,
                        child.position(),
                        local != null ? child.position() : api.localPoint(owner, child.position()),
                        child.getDeltaMovement(), child.getYRot(), child.getXRot()));
                }
            }
        }

        // Every leashed mob must be held by an entity that is also travelling; otherwise nothing
        // moves. The pairs are remembered for reattachment.
        Map<UUID, UUID> leashes = new HashMap<>();
        for (Occupant occupant : occupants) {
            if (occupant.entity instanceof Mob mob && mob.getLeashData() != null) {
                Entity holder = mob.getLeashHolder();
                if (holder == null || !occupied.contains(holder.getUUID())) {
                    blocked(source, bounds.getCenter(),
                        "Detach leads connected to entities outside the aircraft before entering the gate.");
                    return false;
                }
                leashes.put(mob.getUUID(), holder.getUUID());
            }
        }

        // Y-axis rotation for the yaw difference between the two gate frames, premultiplied onto
        // each part orientation.
        Quaterniond rotation = new Quaterniond().rotationY(-Math.toRadians(GateTransitMath.yawDelta(from, to)));
        Map<UUID, Object> replacements = new HashMap<>();
        Map<UUID, Entity> moved = new HashMap<>();
        for (Occupant occupant : occupants) {
            moved.put(occupant.entity.getUUID(), occupant.entity);
        }
        // Cross-dimension moves open a journal entry with the original tags and entities. It is
        // finished after success, or after a complete recovery.
        AeroTransferJournal journal = AeroTransferJournal.get(source.getServer());
        UUID transaction = UUID.randomUUID();
        if (cross) {
            journal.begin(transaction, source, target,
                bodies.stream().map(Body::original).toList(),
                occupants.stream().map(Occupant::entity).toList());
        }
        try {
            // Same-level parts are replaced by themselves. Cross-dimension parts get a copied tag
            // whose pose is mapped into the exit frame and whose sections are remapped to the
            // target height range; the tag is then loaded and its devices verified.
            for (Body body : bodies) {
                if (!cross) {
                    replacements.put(body.id, body.value);
                    continue;
                }
                CompoundTag data = body.original.copy();
                Object pose = SableAccess.call(api.nbt, "readPose3d", data.getCompound("pose"));
                Vector3d position = (Vector3d) SableAccess.call(pose, "position");
                position.set(joml(VehiclePortalMath.point(from, to, mc(position), clearance)));
                ((Quaterniond) SableAccess.call(pose, "orientation")).premul(rotation);
                data.put("pose", (CompoundTag) SableAccess.call(api.nbt, "writePose3d", pose));
                AircraftPlotSections.remap(data, source.getMinBuildHeight(), target.getMinBuildHeight(), target.getHeight());
                Object loaded = SableAccess.call(api.serializer, "fullyLoad", target,
                    SableAccess.call(api.serializer, "fromData", data));
                if (loaded == null) {
                    throw new IllegalStateException("Sable rejected aircraft plot " + body.id);
                }
                replacements.put(body.id, loaded);
                body.devices.verify(loaded, target.registryAccess());
                AircraftBalloonData.restore(loaded, target, body.original);
            }

            // Velocities come from the motion recorded when the aircraft was parked, when present,
            // and otherwise from the capture; either way they are rotated into the destination
            // frame. Loaded copies already carry the mapped pose.
            for (Body body : bodies) {
                Object aircraft = replacements.get(body.id);
                Motion motion = approachMotion.get(body.id);
                Vector3d position = cross ? api.position(aircraft)
                    : joml(VehiclePortalMath.point(from, to, mc(body.position), clearance));
                Quaterniond orientation = cross ? api.orientation(aircraft)
                    : new Quaterniond(body.rotation).premul(rotation);
                api.move(aircraft, position, orientation,
                    rotate(from, to, motion == null ? body.linear : motion.linear),
                    rotate(from, to, motion == null ? body.angular : motion.angular));
            }

            // Hand the computers over to the destination before any occupant arrives.
            if (cross) {
                computers.handoff(target);
            }

            // Cross-dimension occupants are dismounted and unleashed first, because each one
            // changes dimension separately; seats and leashes are rebuilt afterwards.
            if (cross) {
                for (Occupant occupant : occupants) {
                    occupant.entity.stopRiding();
                    if (leashes.containsKey(occupant.entity.getUUID())) {
                        ((Mob) occupant.entity).dropLeash(false, false);
                    }
                }
            }
            for (Occupant occupant : occupants) {
                // Plot-local entities keep their raw coordinates. Deck entities are placed from
                // their part-local point on the new part, with yaw and velocity turned by the
                // frame difference.
                Vec3 position = occupant.local
                    ? occupant.position
                    : api.worldPoint(replacements.get(occupant.body), occupant.deckPoint);
                float yaw = occupant.local
                    ? occupant.yaw
                    : occupant.yaw + GateTransitMath.yawDelta(from, to);
                Vec3 velocity = occupant.local ? occupant.velocity : VehiclePortalMath.vector(from, to, occupant.velocity);
                Entity entity = move(occupant.entity, target, position, velocity, yaw, occupant.pitch);
                if (entity == null) {
                    throw new IllegalStateException(
                        "Could not transfer aircraft occupant " + occupant.entity.getUUID());
                }
                // The moved map is updated to the possibly new entity instance, which seating,
                // leashing and rollback all use.
                moved.put(occupant.entity.getUUID(), entity);
                SableRingSpace.track(entity, occupant.local ? null : replacements.get(occupant.body));
                if (!occupant.local) {
                    AircraftPoseClearance.arrived(entity, occupant.body);
                }
            }
            restoreSeats(occupants, moved);
            if (cross) {
                restoreLeashes(leashes, moved);
            }

            // Devices and balloon data are verified a second time after occupants have arrived.
            if (cross) {
                for (Body body : bodies) {
                    body.devices.verify(replacements.get(body.id), target.registryAccess());
                    AircraftBalloonData.verify(replacements.get(body.id), target, body.original);
                }
            }
            // Source plots are removed only after every earlier step has succeeded.
            if (cross) {
                for (Body body : bodies) {
                    SableAccess.call(sourceContainer, "removeSubLevel", body.value, api.removed);
                }
            }
            if (cross) {
                journal.finish(transaction);
            }
            // Client pose sync runs after the move commits; its failures are only logged.
            synchronizePassengers(target, occupants, moved, replacements);
            long players = occupants.stream().filter(occupant -> occupant.entity instanceof ServerPlayer).count();
            LOG.info(
                "Aircraft gate transfer complete: aircraft={}, players={}, carriedEntities={}, crossDimension={}, preservedDevices={}",
                ids, players, occupants.size(), cross, bodies.stream()
                    .mapToInt(body -> body.devices == null ? 0 : body.devices.size()).sum());
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            LOG.error(
                "Aircraft gate transfer {} failed; restoring source assembly: parts={}, source={} at {}, destination={} at {}",
                transaction, ids, source.dimension().location(), gate.getBlockPos(),
                target.dimension().location(), destination.getBlockPos(), failure);
            // restored stays true only if every plot, occupant and destination copy was dealt
            // with. Otherwise the journal entry is left open for recovery.
            boolean restored = true;
            try {
                // Recreate source plots that were removed, then put every plot back in its original pose.
                for (Body body : bodies) {
                    // A source plot that still exists is moved back to its captured pose; a
                    // removed one is rebuilt from its tag and keeps the pose stored there.
                    Object original = SableAccess.call(sourceContainer, "getSubLevel", body.id);
                    boolean recreated = original == null;
                    if (recreated) {
                        original = SableAccess.call(api.serializer, "fullyLoad", source,
                            SableAccess.call(api.serializer, "fromData", body.original.copy()));
                    }
                    if (original == null) {
                        throw new IllegalStateException("Cannot restore original aircraft " + body.id);
                    }
                    if (recreated) {
                        AircraftBalloonData.restore(original, source, body.original);
                    }
                    api.move(original,
                        recreated ? api.position(original) : body.position,
                        recreated ? api.orientation(original) : body.rotation,
                        body.linear, body.angular);
                }
                if (cross) {
                    computers.rollback();
                }
                for (Occupant occupant : occupants) {
                    // Occupants are moved back from their current instance, which may be a new
                    // entity after a dimension change, to their captured position and velocity.
                    Entity current = moved.get(occupant.entity.getUUID());
                    Entity back = move(current, source, occupant.position, occupant.velocity,
                        occupant.yaw, occupant.pitch);
                    if (back == null) {
                        throw new IllegalStateException("Cannot restore occupant");
                    }
                    moved.put(occupant.entity.getUUID(), back);
                    SableRingSpace.track(back, occupant.local
                        ? null : SableAccess.call(sourceContainer, "getSubLevel", occupant.body));
                }
                restoreSeats(occupants, moved);
                if (cross) {
                    restoreLeashes(leashes, moved);
                }
            } catch (ReflectiveOperationException | RuntimeException restoreFailure) {
                restored = false;
                LOG.error("Aircraft recovery {} retained in world journal", transaction, restoreFailure);
            }
            // Any destination copies are deleted by id even if restoring the source failed. A
            // failed deletion also keeps the journal open.
            if (cross) {
                for (Body body : bodies) {
                    try {
                        Object copy = SableAccess.call(targetContainer, "getSubLevel", body.id);
                        if (copy != null) {
                            SableAccess.call(targetContainer, "removeSubLevel", copy, api.removed);
                        }
                    } catch (ReflectiveOperationException cleanup) {
                        LOG.error("Aircraft copy cleanup failed", cleanup);
                        restored = false;
                    }
                }
            }
            if (restored && cross) {
                journal.finish(transaction);
            }
            blocked(source, bounds.getCenter(),
                "Aircraft transfer stopped: device data could not be preserved or the transfer failed. " +
                    "Original recovery data was saved; check the server log.");
            return false;
        }
        }
    }

    /**
     * Reseats each entity on its original vehicle using the post-move instances, forcing the
     * mount; entities whose vehicle did not travel are left unseated.
     */
    private static void restoreSeats(List<Occupant> occupants, Map<UUID, Entity> entities) {
        for (Occupant occupant : occupants) {
            if (occupant.parent != null && entities.containsKey(occupant.parent)) {
                entities.get(occupant.entity.getUUID()).startRiding(entities.get(occupant.parent), true);
            }
        }
    }

    /**
     * Builds one pose entry per part at the target container's interpolation tick and sends it to
     * each player standing on a part.
     */
    private static void synchronizePassengers(ServerLevel target, List<Occupant> occupants,
                                              Map<UUID, Entity> moved, Map<UUID, Object> bodies) {
        try {
            int tick = ((Number) SableAccess.call(SableAccess.call(api.container(target),
                "trackingSystem"), "getInterpolationTick")).intValue();
            List<AircraftTransitPayload.Ship> ships = new ArrayList<>();
            for (Map.Entry<UUID, Object> body : bodies.entrySet()) {
                ships.add(new AircraftTransitPayload.Ship(body.getKey(),
                    (CompoundTag) SableAccess.call(api.nbt, "writePose3d",
                        SableAccess.call(body.getValue(), "logicalPose"))));
            }
            for (Occupant occupant : occupants) {
                if (!occupant.local && moved.get(occupant.entity.getUUID()) instanceof ServerPlayer player) {
                    PacketDistributor.sendToPlayer(player, new AircraftTransitPayload(
                        target.dimension().location(), tick, ships, occupant.body, occupant.deckPoint,
                        player.getYRot(), player.getXRot(), player.getDeltaMovement()));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOG.error("Aircraft moved, but passenger client pose synchronization failed", error);
        }
    }

    /**
     * Reattaches each leash only when both the mob and its holder have a current instance.
     */
    private static void restoreLeashes(Map<UUID, UUID> leashes, Map<UUID, Entity> entities) {
        leashes.forEach((mob, holder) -> {
            Object found = entities.get(mob);
            if (found instanceof Mob animal && entities.get(holder) != null) {
                animal.setLeashedTo(entities.get(holder), true);
            }
        });
    }

    /**
     * A different level goes through changeDimension, which may return a new entity or null. On
     * the same level a player gets a post-teleport ticket at radius 1 and a connection teleport,
     * while other entities use moveTo.
     */
    private static Entity move(Entity entity, ServerLevel target, Vec3 position, Vec3 velocity,
                               float yaw, float pitch) {
        if (entity.level() != target) {
            return entity.changeDimension(new DimensionTransition(target, position, velocity,
                yaw, pitch, DimensionTransition.DO_NOTHING));
        }
        if (entity instanceof ServerPlayer player) {
            target.getChunkSource().addRegionTicket(TicketType.POST_TELEPORT,
                new ChunkPos(BlockPos.containing(position)), 1, player.getId());
            player.connection.teleport(position.x, position.y, position.z, yaw, pitch);
            player.connection.resetPosition();
        } else {
            entity.moveTo(position.x, position.y, position.z, yaw, pitch);
        }
        // Velocity is set and hurtMarked is raised so the new motion is synced; players also get
        // an explicit motion packet.
        entity.setDeltaMovement(velocity);
        entity.hurtMarked = true;
        if (entity instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        }
        return entity;
    }

}
