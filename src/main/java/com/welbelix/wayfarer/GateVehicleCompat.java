/*
 * Bridges gate block entities to Create trains and to the other vehicle-transit helpers.
 * initialize registers a proxy as Create's portal-track provider, found by reflection, and sets
 * the create flag only when that succeeds. Each gate's tick places or removes TRAIN_PORTAL marker
 * blocks in front of it as its open state changes. Create then asks exit for the far-side track
 * and calls denyPortal while it moves a carriage, with enterCarriage and exitCarriage bracketing
 * that move on the current thread. Server tick and stopping events drive and reset the shared
 * static state of the helper classes.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Proxy;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.povstalec.sgjourney.common.data.StargateNetwork;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class GateVehicleCompat {
    /**
     * True only after the Create provider registered; while false, tick never places markers and
     * gates report closed.
     */
    private static boolean create;
    /**
     * Last open state seen per gate, used to spot transitions; weak keys let unloaded gate
     * entities be collected without an explicit remove.
     */
    private static final java.util.Map<GateBlockEntity, Boolean> PORTALS = new WeakHashMap<>();
    // Carriage currently being moved by Create on this thread, used to tell real wheel points apart.
    private static final ThreadLocal<Object> MOVING_CARRIAGE = new ThreadLocal<>();
    private static final Logger LOG = LogUtils.getLogger();
    private GateVehicleCompat() {}

    public static void initialize() {
        if (ModList.get().isLoaded("create")) {
            try {
                Class<?> provider = Class.forName("com.simibubi.create.api.contraption.train.PortalTrackProvider");
                Object registry = provider.getField("REGISTRY").get(null);
                // Only findExit carries behaviour; toString, hashCode and equals give the proxy
                // identity semantics, and any other interface method returns null.
                Object adapter = Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider}, (proxy, method, args) -> switch (method.getName()) {
                    case "findExit" -> exit((ServerLevel)args[0], args[1]);
                    case "toString" -> "SG Mobs gate portal tracks";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
                SableAccess.call(registry, "register", Wayfarer.TRAIN_PORTAL.get(), adapter);
                // Set after register returns, so a reflection failure leaves the bridge off;
                // AeroGateTransit is initialized either way.
                create = true;
            } catch (ReflectiveOperationException error) {
                LOG.error("SG Mobs Create train API unavailable; train bridge disabled", error);
            }
        }
        AeroGateTransit.initialize();
    }

    /**
     * Both ends must be travel-ready, this gate's network link live, neither gate in a plot, and
     * iris progress zero on both sides.
     */
    static boolean ready(GateBlockEntity gate) {
        GateBlockEntity peer = peer(gate);
        return gate.travelReady() && peer != null && peer.travelReady() && GateNetwork.live(gate)
                && !SableGateArrival.inPlot(gate) && !SableGateArrival.inPlot(peer)
                && gate.irisInfo().getIrisProgress() == 0 && peer.irisInfo().getIrisProgress() == 0;
    }

    static GateBlockEntity peer(GateBlockEntity gate) {
        // Off the server or without a journey session, the peer comes from GateNetwork instead of
        // the StargateNetwork connection.
        if (!(gate.getLevel() instanceof ServerLevel) || gate.journeySession() == null) return GateNetwork.peer(gate);
        var connection = StargateNetwork.get(((ServerLevel)gate.getLevel()).getServer()).getConnection(gate.journeySession());
        if (connection == null) return null;
        var own = JourneyNetworkBridge.find(gate);
        if (own == null) return null;
        // Picks whichever end of the connection is not this gate, so the result is the same
        // whether this gate dialed or was dialed.
        var other = connection.getDialingStargate() == own ? connection.getDialedStargate() : connection.getDialingStargate();
        // A far end that is not a JourneyGate yields null, so ready fails.
        return other instanceof JourneyGate custom ? custom.vehicleGate() : null;
    }

    static void tick(GateBlockEntity gate) {
        if (!(gate.getLevel() instanceof ServerLevel level)) return;
        GateBlockEntity partner = peer(gate);
        boolean open = create && ready(gate) && partner != null;
        // put returns the previous state, or null the first time this gate is seen.
        Boolean before = PORTALS.put(gate, open);
        // Rebuild on first sighting, on any change, and every 20 game ticks while open; for
        // example, an open gate at game time 40 refreshes because 40 % 20 is 0.
        if (create && (before == null || before != open || (open && level.getGameTime() % 20 == 0))) {
            Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
            // Three lane columns, u from -1 to 1, for every height the rail tracks allow; markers
            // sit one block in front of the gate face.
            for (int u = -1; u <= 1; u++) for (int v = GateRailTracks.minHeight(gate); v <= GateRailTracks.maxHeight(gate); v++) {
                if (!GateRailTracks.validLane(gate, u, v)) continue;
                BlockPos pos = GateStructure.position(gate.getBlockPos(), facing, u, v).relative(facing);
                if (!level.hasChunkAt(pos)) continue;
                BlockState state = level.getBlockState(pos);
                // Stores U as u + 4, so lanes -1..1 become 3..5; exit subtracts 4 to recover the
                // lane.
                if (open && state.isAir() && !state.is(Wayfarer.TRAIN_PORTAL.get()))
                    level.setBlock(pos, Wayfarer.TRAIN_PORTAL.get().defaultBlockState()
                            .setValue(GatePartBlock.FACING, facing).setValue(GatePartBlock.U, u + 4)
                            .setValue(GateTrainPortalBlock.V, v), 3);
                else if (!open && state.is(Wayfarer.TRAIN_PORTAL.get()) && GateTrainPortalBlock.owner(pos, state).equals(gate.getBlockPos()))
                    level.removeBlock(pos, false);
            }
            if (open) GateRailTracks.refresh(gate); else GateRailTracks.close(gate);
        }
        // Every 5 game ticks an open gate scans a box around its portal center; the half-size is
        // at least 12, so a radius of 5 still uses 12 while a radius of 10 uses 13.
        if (create && open && level.getGameTime() % 5 == 0) {
            Vec3 center = gate.portalCenter();
            if (!level.getEntities((net.minecraft.world.entity.Entity)null, new net.minecraft.world.phys.AABB(center, center)
                    .inflate(Math.max(12.0, gate.portalRadius() + 3.0)), GateVehicleCompat::train).isEmpty()) used(gate);
        }
        AeroGateTransit.tick(gate);
    }

    /**
     * Clears static caches so no gate or transit state survives into a later server;
     * MOVING_CARRIAGE is cleared only on the thread handling this event.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        PORTALS.clear();
        AeroGateTransit.clear();
        CrossDimensionTrainRiders.clear(event.getServer());
        SameDimensionTrainTransit.clear();
        GateRailEdges.clear();
        GateRailTracks.clear();
        MOVING_CARRIAGE.remove();
    }

    @SubscribeEvent public static void serverTick(ServerTickEvent.Post event) {
        // Expiry is keyed to the server tick count, not the level game time.
        AeroGateTransit.expire(event.getServer().getTickCount());
        SameDimensionTrainTransit.tick(event.getServer());
        CrossDimensionTrainRiders.tick(event.getServer());
    }

    /**
     * Returns null as soon as any check fails, otherwise a Create Exit two blocks in front of the
     * peer gate, facing back toward it.
     */
    private static Object exit(ServerLevel level, Object face) throws ReflectiveOperationException {
        BlockPos portal = (BlockPos)SableAccess.call(face, "getConnectedPos");
        BlockState state = level.getBlockState(portal);
        if (!state.is(Wayfarer.TRAIN_PORTAL.get())) return null;
        // The marker's owner must be a ready gate; ready also guarantees that peer below is
        // non-null.
        if (!(level.getBlockEntity(GateTrainPortalBlock.owner(portal, state)) instanceof GateBlockEntity gate) || !ready(gate)) return null;
        Direction inbound = (Direction)SableAccess.call(face, "getFace");
        // Only a track face pointing into the front of the marker is accepted.
        if (inbound != state.getValue(GatePartBlock.FACING).getOpposite()) return null;
        GateBlockEntity peer = peer(gate);
        Direction facing = peer.getBlockState().getValue(GateBlock.FACING);
        int u = GateRailTracks.destinationU(gate, peer, state.getValue(GatePartBlock.U) - 4);
        int v = GateRailTracks.destinationHeight(gate, peer, state.getValue(GateTrainPortalBlock.V));
        // Besides the peer's own lane rule, the stored U value u + 4 must stay within 0..8.
        if (!GateRailTracks.validLane(peer, u, v) || u + 4 < 0 || u + 4 > 8) return null;
        BlockPos target = GateStructure.position(peer.getBlockPos(), facing, u, v).relative(facing, 2);
        ServerLevel destination = (ServerLevel)peer.getLevel();
        // The target must be loaded and inside the world border of the destination level.
        if (!destination.hasChunkAt(target) || !destination.getWorldBorder().isWithinBounds(target)) return null;
        BlockPos markerPos = target.relative(facing.getOpposite());
        BlockState remote = destination.getBlockState(markerPos);
        // Creates the peer's marker if that spot is air; an existing marker must belong to the
        // peer, and any other block refuses the exit.
        if (remote.isAir() && !remote.is(Wayfarer.TRAIN_PORTAL.get()))
            destination.setBlock(markerPos, Wayfarer.TRAIN_PORTAL.get().defaultBlockState()
                    .setValue(GatePartBlock.FACING, facing).setValue(GatePartBlock.U, 4 + u)
                    .setValue(GateTrainPortalBlock.V, v), 3);
        else if (!remote.is(Wayfarer.TRAIN_PORTAL.get()) || !GateTrainPortalBlock.owner(markerPos, remote).equals(peer.getBlockPos())) return null;
        Class<?> blockFace = Class.forName("net.createmod.catnip.math.BlockFace");
        Object out = blockFace.getConstructor(BlockPos.class, Direction.class).newInstance(target, facing.getOpposite());
        return Class.forName("com.simibubi.create.api.contraption.train.PortalTrackProvider$Exit")
                .getConstructor(ServerLevel.class, blockFace).newInstance(destination, out);
    }

    /**
     * Returns the carriage that was already set, or null; pass it to exitCarriage so nested moves
     * restore the outer carriage.
     */
    public static Object enterCarriage(Object carriage) {
        Object before = MOVING_CARRIAGE.get();
        MOVING_CARRIAGE.set(carriage);
        return before;
    }

    public static void exitCarriage(Object previous) {
        // A null previous value removes the entry so nothing lingers on the thread.
        if (previous == null) MOVING_CARRIAGE.remove(); else MOVING_CARRIAGE.set(previous);
    }

    /**
     * True only if point is, by identity, the leading or trailing point of either bogey of the
     * carriage now moving; with no carriage set, nothing counts as a wheel.
     */
    private static boolean actualWheel(Object point) throws ReflectiveOperationException {
        Object carriage = MOVING_CARRIAGE.get();
        if (carriage == null) return false;
        Object bogeys = carriage.getClass().getField("bogeys").get(carriage);
        for (String end : new String[]{"getFirst", "getSecond"}) {
            Object bogey = SableAccess.call(bogeys, end);
            if (bogey != null && (SableAccess.call(bogey, "leading") == point || SableAccess.call(bogey, "trailing") == point)) return true;
        }
        return false;
    }

    /**
     * Returns true to block the crossing; points that are not real wheels, and reflection
     * failures, never block.
     */
    public static boolean denyPortal(Object point, Object pair, boolean forward) {
        try {
            if (!actualWheel(point)) return false;
            Object first = SableAccess.call(pair, "getFirst"), second = SableAccess.call(pair, "getSecond");
            // Orders the edge ends by travel direction: forward uses first to second, otherwise
            // second to first.
            return denyTrain(forward ? first : second, forward ? second : first, forward);
        } catch (ReflectiveOperationException error) {
            LOG.error("Could not inspect Create portal edge", error); return false;
        }
    }

    /**
     * Maps a track node to a gate, first by the nearest marker within a 5 by 3 by 5 block box,
     * compared by squared distance to block centers.
     */
    private static GateBlockEntity gateAtNode(Object node) throws ReflectiveOperationException {
        MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        ServerLevel level = server.getLevel((ResourceKey<Level>) SableAccess.call(node, "getDimension"));
        if (level == null) return null;
        Vec3 location = (Vec3) SableAccess.call(node, "getLocation");
        BlockPos center = BlockPos.containing(location);
        GateBlockEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 1, 2))) {
            if (!level.hasChunkAt(p)) continue;
            BlockState state = level.getBlockState(p);
            if (state.is(Wayfarer.TRAIN_PORTAL.get()) && level.getBlockEntity(GateTrainPortalBlock.owner(p, state)) instanceof GateBlockEntity gate) {
                double distance = p.getCenter().distanceToSqr(location);
                if (distance < nearestDistance) { nearest = gate; nearestDistance = distance; }
            }
        }
        if (nearest != null) return nearest;
        for (GateBlockEntity gate : GateNetwork.loadedGates(level)) {
            GateTransitMath.Point local = GateTransit.frame(gate).local(GateTransit.point(location));
            double y = local.y() - GateTransitMath.CENTER_Y;
            // Fallback in the gate's local frame: a supergate accepts points with x² + y² at most
            // radius² + 1, so radius 3 allows 10; others accept |x| up to 1.75 and |y| up to the
            // radius.
            boolean inside = gate.supergate() ? local.x() * local.x() + y * y <= gate.portalRadius() * gate.portalRadius() + 1.0 : Math.abs(local.x()) <= 1.75 && Math.abs(y) <= gate.portalRadius();
            // The point must also lie 0.5 to 3.5 blocks in front; the first matching loaded gate
            // wins.
            if (inside && local.z() >= 0.5 && local.z() <= 3.5) return gate;
        }
        return null;
    }

    static boolean sameDimensionTrainLink(Object from, Object to) throws ReflectiveOperationException {
        if (!SableAccess.call(from, "getDimension").equals(SableAccess.call(to, "getDimension"))) return false;
        GateBlockEntity a = gateAtNode(from), b = gateAtNode(to);
        // The two nodes must resolve to distinct gates peered in either direction.
        return a != null && b != null && a != b && (peer(a) == b || peer(b) == a);
    }

    private static boolean denyTrain(Object from, Object to, boolean forward) {
        boolean ours = false;
        try {
            GateBlockEntity source = gateAtNode(from);
            ours = source != null;
            GateBlockEntity target = gateAtNode(to);
            ours |= target != null;
            // Both gates in one level: if policy allows, the crossing is queued for
            // SameDimensionTrainTransit and true is returned, denying it to Create.
            if (source != null && target != null && source.getLevel() == target.getLevel()
                    && !TrainPortalPolicy.deny(true, true, ready(source), peer(source) == target, source.outgoingTravelReady(), true)) {
                SameDimensionTrainTransit.queue(MOVING_CARRIAGE.get(), source, target, to, forward); return true;
            }
            boolean denied = TrainPortalPolicy.deny(source != null, target != null, source != null && ready(source), source != null && peer(source) == target,
                    source != null && source.outgoingTravelReady(), source != null && target != null && source.getLevel() != target.getLevel());
            // An allowed crossing between two known gates captures train control and riders for
            // the carriage now moving.
            if (!denied && source != null && target != null) {
                TrainControlTransit.capture(MOVING_CARRIAGE.get(), source, target);
                CrossDimensionTrainRiders.capture(MOVING_CARRIAGE.get(), source, target);
            }
            return denied;
        } catch (ReflectiveOperationException error) { LOG.error("Could not validate SG Mobs train portal", error); return ours; }
    }

    public static void portalSound(Object point, Object pair, boolean forward) {
        try {
            if (!actualWheel(point)) return;
            Object first = SableAccess.call(pair, "getFirst"), second = SableAccess.call(pair, "getSecond");
            GateBlockEntity source = gateAtNode(forward ? first : second), target = gateAtNode(forward ? second : first);
            // Only cross-dimension crossings between peered gates play audio here; any error is
            // swallowed so sound cannot interrupt train movement.
            if (source != null && target != null && source.getLevel() != target.getLevel() && peer(source) == target) GateAudio.transit(source, target);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
    }

    static void used(GateBlockEntity gate) {
        if (!(gate.getLevel() instanceof ServerLevel level) || gate.journeySession() == null) return;
        var connection = StargateNetwork.get(level.getServer()).getConnection(gate.journeySession());
        // Marks the connection used and zeroes its time since the last traveler.
        if (connection != null) { connection.setUsed(true); connection.setTimeSinceLastTraveler(0); }
    }

    /**
     * Audio errors are ignored after the connection has been marked used.
     */
    static void crossed(GateBlockEntity gate) { used(gate); try { GateAudio.transit(gate, peer(gate)); } catch (RuntimeException | LinkageError ignored) {} }

    static boolean managed(net.minecraft.world.entity.Entity entity) {
        // True for an entity riding a Create carriage, attached to an aero transit, or standing on
        // a train deck.
        return train(entity) || AeroGateTransit.attached(entity) || TrainDeckPassengers.standing(entity);
    }

    static void remove(GateBlockEntity gate) {
        AeroGateTransit.cancel(gate);
        GateRailTracks.close(gate);
        PORTALS.remove(gate);
        if (!(gate.getLevel() instanceof ServerLevel level)) return;
        Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
        // Unlike tick, skips the validLane check, so every owned marker within the lane grid is
        // removed.
        for (int u = -1; u <= 1; u++) for (int v = GateRailTracks.minHeight(gate); v <= GateRailTracks.maxHeight(gate); v++) {
            BlockPos pos = GateStructure.position(gate.getBlockPos(), facing, u, v).relative(facing);
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (state.is(Wayfarer.TRAIN_PORTAL.get()) && GateTrainPortalBlock.owner(pos, state).equals(gate.getBlockPos()))
                level.removeBlock(pos, false);
        }
    }

    static boolean train(net.minecraft.world.entity.Entity entity) {
        // Matches by class name on the root vehicle and its superclasses, so subclasses count
        // without a compile-time Create dependency.
        for (Class<?> type = entity.getRootVehicle().getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("com.simibubi.create.content.trains.entity.CarriageContraptionEntity")) return true;
        }
        return false;
    }
}
