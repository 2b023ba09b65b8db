/*
 * Links train rails standing in the lanes in front of paired gates into bound portal track pairs,
 * and turns them back into straight rails when a gate closes or a bound portal rail is broken. A
 * block position maps to a lane: lateral offset u, height v and a distance of one or two blocks in
 * front of the gate anchor. Normal gates use a fixed 3-by-4 grid of lanes, while supergates use a
 * cached set taken from their aperture. connectAtGate finds the gate end of a rail, maps its lane
 * to the peer gate and checks that both rails qualify as terminals. It then rewrites both rails
 * into portal shapes, tags each with its owning gate and binds each to the other, rolling back on
 * failure.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateRailAperture;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class GateRailTracks {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Set by the first call to warn and never reset, so only the first failure is logged.
     */
    private static boolean warned;

    /**
     * Persistent-data key whose long value is the owning gate anchor position, written by
     * connectAtGate and read by end, ownedRail and owned.
     */
    private static final String OWNER = "SGMobsGateRail";

    /**
     * Inclusive height range of the lanes in front of a normal gate, measured from the anchor's Y.
     */
    public static final int MIN_HEIGHT = 1, MAX_HEIGHT = 4;

    /** Lateral offset, height above the gate anchor and distance in front of it. */
    record Lane(int u, int v, int distance) {
    }

    /**
     * Projects pos onto the gate's right axis and facing axis. For example, with anchor (0,64,0)
     * facing north (right is east) and pos (1,66,-2): dx=1, dz=-2, v=2, u=1 and distance=2, giving
     * Lane(1,2,2).
     */
    static Lane lane(BlockPos anchor, Direction facing, BlockPos pos) {
        int dx = pos.getX() - anchor.getX(), dz = pos.getZ() - anchor.getZ(), v = pos.getY() - anchor.getY();
        Direction right = facing.getClockWise();
        int u = dx * right.getStepX() + dz * right.getStepZ();
        int distance = dx * facing.getStepX() + dz * facing.getStepZ();
        // Distance 0 is the gate plane itself, so only the two block rows in front of it count;
        // anything outside gives null.
        return (distance == 1 || distance == 2) && Math.abs(u) <= 1 && v >= MIN_HEIGHT && v <= MAX_HEIGHT
                ? new Lane(u, v, distance) : null;
    }

    /**
     * Cached supergate lane list together with the aperture geometry it was built from.
     */
    private record ApertureLanes(GateRailAperture geometry, List<GateStructure.Cell> cells) {
    }

    /**
     * Weak keys let a gate entity that is no longer referenced drop out of the cache without an
     * explicit remove.
     */
    private static final Map<GateBlockEntity, ApertureLanes> LANES = new WeakHashMap<>();
    private static final List<GateStructure.Cell> NORMAL_LANES;

    static {
        // Builds the 12 normal-gate cells, u from -1 to 1 by v from MIN_HEIGHT to MAX_HEIGHT, once
        // into an immutable list.
        ArrayList<GateStructure.Cell> cells = new ArrayList<>();
        for (int u = -1; u <= 1; u++) {
            for (int v = MIN_HEIGHT; v <= MAX_HEIGHT; v++) {
                cells.add(new GateStructure.Cell(u, v));
            }
        }
        NORMAL_LANES = List.copyOf(cells);
    }

    /**
     * Drops every cached supergate lane list; lanes() rebuilds entries on demand.
     */
    static void clear() {
        LANES.clear();
    }

    /**
     * Offset of the portal centre from the anchor block's centre, measured along the gate's right
     * axis. Facing north, a centre at anchor x + 1.5 gives u = 1.0.
     */
    private static double centerU(GateBlockEntity gate) {
        Vec3 center = gate.portalCenter();
        Direction right = gate.getBlockState().getValue(GateBlock.FACING).getClockWise();
        return (center.x - gate.getBlockPos().getX() - 0.5) * right.getStepX()
                + (center.z - gate.getBlockPos().getZ() - 0.5) * right.getStepZ();
    }

    /**
     * Portal centre height above the anchor block's bottom face.
     */
    private static double centerY(GateBlockEntity gate) {
        return gate.portalCenter().y - gate.getBlockPos().getY();
    }

    static GateRailAperture aperture(GateBlockEntity gate) {
        return new GateRailAperture(centerU(gate), centerY(gate), gate.portalRadius());
    }

    /**
     * Supergates reuse the cached list while the aperture record is equal. Otherwise every integer
     * cell in the aperture's bounding box that it contains is collected, and the immutable result
     * is cached.
     */
    static List<GateStructure.Cell> lanes(GateBlockEntity gate) {
        if (!gate.supergate()) return NORMAL_LANES;
        GateRailAperture geometry = aperture(gate);
        ApertureLanes old = LANES.get(gate);
        if (old != null && old.geometry.equals(geometry)) return old.cells;
        ArrayList<GateStructure.Cell> cells = new ArrayList<>();
        for (int u = geometry.minU(); u <= geometry.maxU(); u++) {
            for (int v = geometry.minV(); v <= geometry.maxV(); v++) {
                if (geometry.contains(u, v)) cells.add(new GateStructure.Cell(u, v));
            }
        }
        List<GateStructure.Cell> result = List.copyOf(cells);
        LANES.put(gate, new ApertureLanes(geometry, result));
        return result;
    }

    /**
     * Same lane test that lanes() uses, but without building or caching a list.
     */
    static boolean validLane(GateBlockEntity gate, int u, int v) {
        return gate.supergate() ? aperture(gate).contains(u, v)
                : Math.abs(u) <= 1 && v >= MIN_HEIGHT && v <= MAX_HEIGHT;
    }

    static int minHeight(GateBlockEntity gate) {
        return gate.supergate() ? aperture(gate).minV() : MIN_HEIGHT;
    }

    static int maxHeight(GateBlockEntity gate) {
        return gate.supergate() ? aperture(gate).maxV() : MAX_HEIGHT;
    }

    /**
     * Like the anchor-based lane, but the u/v check follows validLane, so supergates accept any
     * cell inside their aperture.
     */
    static Lane lane(GateBlockEntity gate, BlockPos pos) {
        BlockPos from = gate.getBlockPos();
        Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
        int dx = pos.getX() - from.getX(), dz = pos.getZ() - from.getZ(), v = pos.getY() - from.getY();
        int u = dx * facing.getClockWise().getStepX() + dz * facing.getClockWise().getStepZ();
        int distance = dx * facing.getStepX() + dz * facing.getStepZ();
        return (distance == 1 || distance == 2) && validLane(gate, u, v) ? new Lane(u, v, distance) : null;
    }

    /**
     * Maps a source lane offset to the peer gate using both portal centre offsets, so that gates
     * with differently placed centres still line up.
     */
    static int destinationU(GateBlockEntity source, GateBlockEntity target, int u) {
        return GateRailAperture.destinationU(centerU(source), centerU(target), u);
    }

    static int destinationHeight(GateBlockEntity source, GateBlockEntity target, int v) {
        return GateRailAperture.destinationV(centerY(source), centerY(target), v);
    }

    /**
     * A rail position resolved to its gate and lane.
     */
    private record End(GateBlockEntity gate, int u, int v, int distance) {
    }

    /**
     * Resolves the gate a rail belongs to, cheapest first: the saved owner tag, then gate blocks
     * one or two blocks away horizontally, then a scan of every loaded gate. Null when none claims
     * the position.
     */
    private static End end(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (ownedRail(be)) {
            End saved = at(level, pos, BlockPos.of(be.getPersistentData().getLong(OWNER)));
            if (saved != null) return saved;
        }

        // Unloaded neighbours are skipped so the lookup never forces chunk loads.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance <= 2; distance++) {
                BlockPos neighbor = pos.relative(direction, distance);
                if (!level.hasChunkAt(neighbor)) continue;
                BlockState state = level.getBlockState(neighbor);
                BlockPos anchor = null;
                if (state.getBlock() instanceof GatePartBlock || state.getBlock() instanceof GateIrisBlock) {
                    anchor = GatePartBlock.anchor(neighbor, state);
                } else if (state.getBlock() instanceof GateTrainPortalBlock) {
                    anchor = GateTrainPortalBlock.owner(neighbor, state);
                } else if (state.getBlock() instanceof GateBlock) {
                    anchor = neighbor;
                } else if (state.getBlock() instanceof OriSupergateBlock) {
                    GateBlockEntity gate = JourneyInterfaces.at(level, neighbor);
                    if (gate != null) anchor = gate.getBlockPos();
                }
                if (anchor == null) continue;
                End physical = at(level, pos, anchor);
                if (physical != null) return physical;
            }
        }

        // Last resort, costly with many gates; the first loaded gate whose lane test accepts pos
        // wins.
        for (GateBlockEntity gate : GateNetwork.loadedGates(level)) {
            Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
            Lane lane = lane(gate, pos);
            if (lane != null) return new End(gate, lane.u, lane.v, lane.distance);
        }
        return null;
    }

    /**
     * Null when the anchor has no loaded gate or pos is not in one of its lanes.
     */
    private static End at(ServerLevel level, BlockPos pos, BlockPos anchor) {
        GateBlockEntity gate = GateNetwork.loaded(level, anchor);
        if (gate == null) return null;
        Lane lane = lane(gate, pos);
        return lane == null ? null : new End(gate, lane.u, lane.v, lane.distance);
    }

    /**
     * True when the block entity carries an owner tag and its position lies in front of that
     * anchor for any horizontal facing.
     */
    public static boolean ownedRail(BlockEntity be) {
        if (be == null || !be.getPersistentData().contains(OWNER, Tag.TAG_LONG)) return false;
        BlockPos anchor = BlockPos.of(be.getPersistentData().getLong(OWNER));
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            if (lane(anchor, facing, be.getBlockPos()) != null) return true;
            int dx = be.getBlockPos().getX() - anchor.getX(), dz = be.getBlockPos().getZ() - anchor.getZ(), v = be.getBlockPos().getY() - anchor.getY();
            int distance = dx * facing.getStepX() + dz * facing.getStepZ();
            int u = dx * facing.getClockWise().getStepX() + dz * facing.getClockWise().getStepZ();
            // Looser box than the normal lanes, covering larger supergate apertures: for example
            // v=30, u=-20 at distance 2 still counts as owned.
            if (v >= 0 && v <= 100 && (distance == 1 || distance == 2) && Math.abs(u) <= 50) return true;
        }
        return false;
    }

    /**
     * Finds a block property by name with a linear scan; null when the block has none.
     */
    private static Property<?> property(BlockState state, String name) {
        return state.getProperties().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }
    private static String shape(BlockState state) {
        Property<? extends Comparable<?>> p = property(state, "shape");
        // Upper-cased string of the shape value, or "" when the block has no shape property.
        return p == null ? "" : state.getValues().get(p).toString().toUpperCase(Locale.ROOT);
    }
    /**
     * True only when a "turn" property exists and is set to TRUE.
     */
    private static boolean hasEntity(BlockState state) {
        Property<? extends Comparable<?>> p = property(state, "turn");
        return p != null && Boolean.TRUE.equals(state.getValues().get(p));
    }
    private static boolean trackShape(BlockState state) {
        Property<? extends Comparable<?>> p = property(state, "shape");
        // Identifies track blocks by the class name of the shape value rather than by a class
        // reference.
        return p != null && state.getValues().get(p).getClass().getName().equals("com.simibubi.create.content.trains.track.TrackShape");
    }
    private static boolean portal(BlockState state) {
        Property<? extends Comparable<?>> p = property(state, "shape");
        if (p == null) return false;
        // Asks the shape value for isPortal through SableAccess; a reflection failure counts as
        // not a portal.
        try { return (Boolean) SableAccess.call(state.getValues().get(p), "isPortal"); }
        catch (ReflectiveOperationException error) { return false; }
    }
    private static boolean straight(BlockState state, Direction facing) {
        // Straight along the gate's facing axis: XO on the X axis, ZO on the Z axis.
        return shape(state).equals(facing.getAxis() == Direction.Axis.X ? "XO" : "ZO");
    }
    /**
     * A same-block, straight rail with turn off is a plain exit needing no binding.
     */
    static boolean plainExit(BlockState source, BlockState target, Direction facing) {
        return source.getBlock() == target.getBlock() && straight(target, facing) && !hasEntity(target);
    }

    /**
     * World position of lane (u, v), stepped distance blocks out in front of the gate.
     */
    private static BlockPos rail(GateBlockEntity gate, int u, int v, int distance) {
        return GateStructure.position(gate.getBlockPos(), gate.getBlockState().getValue(GateBlock.FACING), u, v)
                .relative(gate.getBlockState().getValue(GateBlock.FACING), distance);
    }

    /**
     * True when the block entity's public boundLocation pair points at target in remote's
     * dimension.
     */
    private static boolean boundTo(ServerLevel level, BlockPos pos, ServerLevel remote, BlockPos target)
            throws ReflectiveOperationException {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return false;
        Object bound = be.getClass().getField("boundLocation").get(be);
        return bound != null && SableAccess.call(bound, "getFirst").equals(remote.dimension())
                && SableAccess.call(bound, "getSecond").equals(target);
    }

    /**
     * Decides whether the rail at pos may be paired for expectedGate. It must be the same block
     * type as source, and either a plain straight exit, or a portal shape that is bound, has no
     * connections and is not tilted.
     */
    private static boolean terminal(ServerLevel level, BlockPos pos, BlockState source, GateBlockEntity expectedGate) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() != source.getBlock()) return false;
        if (plainExit(source, state, expectedGate.getBlockState().getValue(GateBlock.FACING))) return true;
        if (!portal(state)) return false;
        try {
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null) return false;
            Object bound = be.getClass().getField("boundLocation").get(be);
            // An unbound, connected or tilted portal is rejected before any ownership or lane
            // checks.
            if (bound == null || !((Map<?, ?>) SableAccess.call(be, "getConnections")).isEmpty()
                    || (Boolean) SableAccess.call(be, "isTilted")) return false;
            // A portal tagged with this gate as its owner is accepted by identity rather than geometry.
            if (owned(level, pos, expectedGate)) return true;
            // Otherwise both ends of the existing binding must resolve to gates, and the remote
            // lane must equal the one this rail's lane maps to.
            MinecraftServer server = level.getServer();
            ServerLevel other = server.getLevel((ResourceKey<net.minecraft.world.level.Level>) SableAccess.call(bound, "getFirst"));
            End owner = other == null ? null : end(other, (BlockPos) SableAccess.call(bound, "getSecond"));
            End here = end(level, pos);
            return owner != null && here != null && owner.u == destinationU(here.gate, owner.gate, here.u)
                    && owner.v == destinationHeight(here.gate, owner.gate, here.v);
        } catch (ReflectiveOperationException error) { return false; }
    }

    /**
     * Returns false only for a non-track block, or when no gate end is found and no train portal
     * block is adjacent. Every other path returns true, including those that change nothing.
     */
    public static boolean connectAtGate(ServerLevel level, BlockPos pos, BlockState source) {
        if (!trackShape(source)) return false;
        End start = end(level, pos);
        if (start == null) {
            // An adjacent train portal block still counts as at a gate even without a lane match.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos next = pos.relative(side);
                if (level.hasChunkAt(next) && level.getBlockState(next).getBlock() instanceof GateTrainPortalBlock) return true;
            }
            return false;
        }
        // A distance-2 rail defers to a track already in the nearer distance-1 slot of the same
        // lane.
        if (start.distance == 2) {
            BlockState nearer = level.getBlockState(rail(start.gate, start.u, start.v, 1));
            if (trackShape(nearer)) return true;
        }

        // Without a ready gate, a peer or a valid mapped lane there is nothing to bind, but the
        // rail still counts as handled.
        if (!GateVehicleCompat.ready(start.gate)) return true;
        GateBlockEntity peer = GateVehicleCompat.peer(start.gate);
        if (peer == null) return true;
        ServerLevel remote = (ServerLevel) peer.getLevel();
        BlockPos target = null;
        int targetU = destinationU(start.gate, peer, start.u);
        int targetV = destinationHeight(start.gate, peer, start.v);
        if (!validLane(peer, targetU, targetV)) return true;
        // Checks the peer lane at distance 1 and then 2, skipping unloaded or out-of-border
        // positions. A non-terminal track found first blocks the search.
        for (int distance = 1; distance <= 2; distance++) {
            BlockPos at = rail(peer, targetU, targetV, distance);
            if (!remote.hasChunkAt(at) || !remote.getWorldBorder().isWithinBounds(at)) continue;
            if (terminal(remote, at, source, peer)) {
                target = at;
                break;
            }
            if (trackShape(remote.getBlockState(at))) return true;
        }
        // The source rail must also pass the terminal test against its own gate before anything is
        // rewritten.
        if (target == null || !terminal(level, pos, source, start.gate)) return true;
        // Snapshots both block states and both old bindings so the catch block can restore them.
        BlockState originalSource = level.getBlockState(pos), originalTarget = remote.getBlockState(target);
        Object oldSourceBinding = null, oldTargetBinding = null;
        try {
            BlockEntity oldA = level.getBlockEntity(pos), oldB = remote.getBlockEntity(target);
            if (oldA != null) oldSourceBinding = oldA.getClass().getField("boundLocation").get(oldA);
            if (oldB != null) oldTargetBinding = oldB.getClass().getField("boundLocation").get(oldB);
            // Already bound to each other, so there is no work to do.
            if (boundTo(level, pos, remote, target) && boundTo(remote, target, level, pos)) return true;
            // When a pair is made at distance 1, any distance-2 portal terminal in the same lane
            // is flattened first, on both sides.
            retireFarRail(level, start.gate, start.u, start.v, start.distance);
            Lane targetLane = lane(peer, target); int targetDistance = targetLane.distance;
            retireFarRail(remote, peer, targetU, targetV, targetDistance);
            // Each portal shape points opposite its gate's facing, back into the gate.
            BlockState left = portalState(level.getBlockState(pos), start.gate.getBlockState().getValue(GateBlock.FACING).getOpposite());
            BlockState right = portalState(remote.getBlockState(target), peer.getBlockState().getValue(GateBlock.FACING).getOpposite());
            level.setBlock(pos, left, Block.UPDATE_ALL); remote.setBlock(target, right, Block.UPDATE_ALL);
            Object sourceEntity = level.getBlockEntity(pos), targetEntity = remote.getBlockEntity(target);
            if (sourceEntity == null || targetEntity == null) throw new IllegalStateException("Create terminal block entity missing");
            ((BlockEntity) sourceEntity).getPersistentData().putLong(OWNER, start.gate.getBlockPos().asLong());
            ((BlockEntity) targetEntity).getPersistentData().putLong(OWNER, peer.getBlockPos().asLong());
            // Binds each side to the other's dimension and position after tagging both with their
            // owning anchor.
            SableAccess.call(sourceEntity, "bind", remote.dimension(), target);
            SableAccess.call(targetEntity, "bind", level.dimension(), pos);
            // Schedules a tick one game tick later at both rails.
            level.scheduleTick(pos, left.getBlock(), 1); remote.scheduleTick(target, right.getBlock(), 1);
        } catch (ReflectiveOperationException | RuntimeException error) {
            level.setBlock(pos, originalSource, Block.UPDATE_ALL); remote.setBlock(target, originalTarget, Block.UPDATE_ALL);
            try {
                BlockEntity sourceEntity = level.getBlockEntity(pos), targetEntity = remote.getBlockEntity(target);
                if (sourceEntity != null) sourceEntity.getClass().getField("boundLocation").set(sourceEntity, oldSourceBinding);
                if (targetEntity != null) targetEntity.getClass().getField("boundLocation").set(targetEntity, oldTargetBinding);
            } catch (ReflectiveOperationException restore) { error.addSuppressed(restore); }
            warn(error);
        }
        return true;
    }

    /**
     * Exact owner-tag match against this gate's anchor.
     */
    private static boolean owned(ServerLevel level, BlockPos pos, GateBlockEntity gate) {
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.getPersistentData().contains(OWNER, Tag.TAG_LONG)
                && be.getPersistentData().getLong(OWNER) == gate.getBlockPos().asLong();
    }

    /**
     * Flattens every portal rail in this gate's lanes that it owns or that is a terminal for it,
     * one failure at a time without stopping the loop.
     */
    static void close(GateBlockEntity gate) {
        if (!(gate.getLevel() instanceof ServerLevel level)) return;
        Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
        for (GateStructure.Cell cell : lanes(gate)) {
            int u = cell.u(), v = cell.v();
            for (int distance = 1; distance <= 2; distance++) {
                BlockPos pos = rail(gate, u, v, distance);
                if (!level.hasChunkAt(pos)) continue;
                BlockState state = level.getBlockState(pos);
                // Skips non-portals; a portal is flattened when it is owned or, failing that, a
                // terminal.
                if (!portal(state) || !owned(level, pos, gate) && !terminal(level, pos, state, gate)) continue;
                try { level.setBlock(pos, flat(state, facing), Block.UPDATE_ALL); }
                catch (ReflectiveOperationException | RuntimeException error) { warn(error); }
            }
        }
    }

    /**
     * Only acts when distance 1 was chosen; otherwise the far slot is the one being paired.
     */
    private static void retireFarRail(ServerLevel level, GateBlockEntity gate, int u, int v, int selected)
            throws ReflectiveOperationException {
        if (selected != 1) return;
        BlockPos far = rail(gate, u, v, 2);
        BlockState state = level.getBlockState(far);
        if (portal(state) && terminal(level, far, state, gate))
            level.setBlock(far, flat(state, gate.getBlockState().getValue(GateBlock.FACING)), Block.UPDATE_ALL);
    }
    /**
     * Portal variant of the shape facing into, with turn set to true.
     */
    static BlockState portalState(BlockState state, Direction into) throws ReflectiveOperationException {
        Object shape = SableAccess.call(Class.forName("com.simibubi.create.content.trains.track.TrackShape"), "asPortal", into);
        return set(set(state, property(state, "shape"), (Comparable) shape), property(state, "turn"), true);

    }

    /**
     * Called when a block at pos is being replaced. Only air replacing a portal rail with turn set
     * is handled on the server. Such a rail either stays in place while bound to a ready gate, or
     * becomes a flat rail.
     */
    public static BlockState preserveRail(BlockState before, LevelAccessor level, BlockPos pos, BlockState after) {
        if (!after.isAir() || !(level instanceof ServerLevel server) || !hasEntity(before) || !portal(before)) return after;
        // The owner tag is read before end() so that an owned rail whose gate cannot be found is
        // still flattened instead of vanishing.
        boolean saved = ownedRail(server.getBlockEntity(pos));
        End end = end(server, pos);
        if (end == null && !saved) return after;
        try {
            if (end == null) return flatPortal(before); // no gate found: flatten along the portal's own direction
            if (GateVehicleCompat.ready(end.gate)) {
                BlockEntity be = server.getBlockEntity(pos);
                Object bound = be == null ? null : be.getClass().getField("boundLocation").get(be);
                if (bound != null) return before; // still bound: keep the portal rail
            }
            return flat(before, end.gate.getBlockState().getValue(GateBlock.FACING));
        } catch (ReflectiveOperationException | RuntimeException error) { warn(error); return saved ? before : after; }
    }

    /**
     * Finds the horizontal direction whose portal shape is this state's shape and flattens along
     * it; returns before unchanged when none matches.
     */
    static BlockState flatPortal(BlockState before) throws ReflectiveOperationException {
        Object shape = before.getValues().get(property(before, "shape"));
        Class<?> type = Class.forName("com.simibubi.create.content.trains.track.TrackShape");
        for (Direction facing : Direction.Plane.HORIZONTAL)
            if (shape == SableAccess.call(type, "asPortal", facing)) return flat(before, facing);
        return before;
    }

    /**
     * Straight shape for the facing axis with turn cleared, the form plainExit accepts.
     */
    static BlockState flat(BlockState before, Direction facing) throws ReflectiveOperationException {
        Object shape = Class.forName("com.simibubi.create.content.trains.track.TrackShape")
                .getField(facing.getAxis() == Direction.Axis.X ? "XO" : "ZO").get(null);
        return set(set(before, property(before, "shape"), (Comparable) shape), property(before, "turn"), false);
    }

    /**
     * Raw types let a property found at run time be set without a matching generic capture.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState set(BlockState state, Property property, Comparable value) {
        return (BlockState) state.setValue(property, value);
    }

    /**
     * For each lane of a ready gate, hands the first track-shaped block found, at distance 1
     * before 2, to connectAtGate.
     */
    static void refresh(GateBlockEntity gate) {
        if (!(gate.getLevel() instanceof ServerLevel level) || !GateVehicleCompat.ready(gate)) return;
        Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
        for (GateStructure.Cell cell : lanes(gate)) {
            int u = cell.u(), v = cell.v();
            for (int distance = 1; distance <= 2; distance++) {
                BlockPos pos = rail(gate, u, v, distance);
                if (!level.hasChunkAt(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (trackShape(state)) { connectAtGate(level, pos, state); break; }
            }
        }
    }

    /**
     * Logs only the first error of any kind for the rest of the process.
     */
    private static void warn(Exception error) {
        if (!warned) {
            warned = true;
            LOG.error("Create gate terminal rail connection unavailable", error);
        }
    }

    /**
     * Static helpers only; never instantiated.
     */
    private GateRailTracks() {
    }
}
