/*
 * Wraps one assembly move in a scope that callers open with begin() and must close(). begin()
 * resolves each selected cell to its Stargate anchor and widens the caller's position list so
 * every proxy and iris block of those gates moves too. It then disconnects the gates from the
 * network and installs the scope in a per-thread stack. While a scope is active, moving() and
 * rotate() let gate code recognise parts in flight. close() links each removed source controller
 * to its copied target or drops it from the network, then restores the enclosing scope.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.OptionalApiMethods;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * Copies the mutable controller state that cannot be derived from block states
 * after Sable moves a Stargate and its proxy blocks as one controlled assembly.
 */
public final class GateAssemblyRelocation implements AutoCloseable {
    /**
     * Innermost active scope of this thread; nested scopes keep the outer one in parent, so
     * moving() sees all of them.
     */
    private static final ThreadLocal<GateAssemblyRelocation> ACTIVE = new ThreadLocal<>();
    private static final Logger LOG = LogUtils.getLogger();

    private record Move(GateBlockEntity source, BlockPos destination) {}

    /**
     * Read when the instance is created, before begin() installs it, so it holds the enclosing
     * scope or null.
     */
    private final GateAssemblyRelocation parent = ACTIVE.get();
    private final ServerLevel sourceLevel;
    private final ServerLevel targetLevel;
    private final Set<BlockPos> sourceParts = new LinkedHashSet<>();
    private final List<BlockPos> destinationParts = new ArrayList<>();
    private final List<Move> gates = new ArrayList<>();

    private GateAssemblyRelocation(ServerLevel sourceLevel, ServerLevel targetLevel) {
        this.sourceLevel = sourceLevel;
        this.targetLevel = targetLevel;
    }

    public static GateAssemblyRelocation begin(ServerLevel level, Object transform, List<BlockPos> positions) {
        // Several selected cells can belong to the same Stargate; keep each controller once.
        Map<BlockPos, GateBlockEntity> selected = new LinkedHashMap<>();
        for (BlockPos pos : positions) {
            BlockState state = level.getBlockState(pos);
            final BlockPos anchor;
            if (state.getBlock() instanceof GateBlock) {
                anchor = pos;
            } else if (isProxy(state) && GatePartBlock.valid(level, pos, state)) {
                anchor = GatePartBlock.anchor(pos, state);
            } else {
                continue;
            }
            if (level.getBlockEntity(anchor) instanceof GateBlockEntity gate) {
                selected.putIfAbsent(anchor, gate);
            }
        }
        // With no gate selected, the returned scope has no moves and is never installed, so
        // close() returns at once and positions stay unchanged.
        if (selected.isEmpty()) return new GateAssemblyRelocation(level, level);
        // The target level and the destinations come from the transform by reflection, calling
        // getLevel() and apply(BlockPos).
        ServerLevel target = (ServerLevel) invokeTransform(transform, "getLevel", new Class<?>[0]);
        GateAssemblyRelocation scope = new GateAssemblyRelocation(level, target);
        for (GateBlockEntity gate : selected.values()) {
            BlockPos anchor = gate.getBlockPos();
            scope.gates.add(new Move(gate, transformPosition(transform, anchor)));
            scope.sourceParts.add(anchor);
            Direction facing = gate.getBlockState().getValue(GateBlock.FACING);
            for (GateStructure.Cell cell : GateStructure.CELLS) {
                BlockPos pos = GateStructure.position(anchor, facing, cell.u(), cell.v());
                // Structure cells are placed relative to the anchor's facing, and cell and iris
                // positions are kept only when they are loaded proxies pointing back to this
                // anchor.
                scope.includeProxy(pos, anchor);
            }
            for (BlockPos pos : gate.irisInfo().positions()) {
                scope.includeProxy(pos, anchor);
            }
        }
        // Destinations are computed for every collected part, anchors included, in the same
        // insertion order as sourceParts.
        for (BlockPos pos : scope.sourceParts) scope.destinationParts.add(transformPosition(transform, pos));
        // Every part of each selected Stargate moves with the assembly.
        Set<BlockPos> complete = new LinkedHashSet<>(positions);
        complete.addAll(scope.sourceParts);
        // The caller's list is rewritten in place, so it must be mutable; its original order is
        // kept and new parts follow. Selecting one proxy, for example, appends the anchor and the
        // gate's other proxies after it.
        positions.clear();
        positions.addAll(complete);
        // Disconnect the moving gates from the network before they are moved.
        for (Move move : scope.gates) GateNetwork.disconnect(move.source());
        ACTIVE.set(scope);
        return scope;
    }

    private void includeProxy(BlockPos pos, BlockPos anchor) {
        // Unloaded positions are skipped rather than loading their chunk.
        if (!sourceLevel.hasChunkAt(pos)) return;
        BlockState state = sourceLevel.getBlockState(pos);
        if (isProxy(state) && GatePartBlock.anchor(pos, state).equals(anchor)) sourceParts.add(pos);
    }

    private static boolean isProxy(BlockState state) {
        return state.getBlock() instanceof GatePartBlock || state.getBlock() instanceof GateIrisBlock;
    }

    static boolean moving(Level level, BlockPos pos) {
        for (GateAssemblyRelocation scope = ACTIVE.get(); scope != null; scope = scope.parent) {
            if (scope.sourceLevel == level && scope.sourceParts.contains(pos)) return true;
        }
        return false;
    }

    /**
     * While a relocation is active, rotates a copied Gate's facing with the assembly.
     */
    static BlockState rotate(BlockState state, Rotation rotation) {
        if (ACTIVE.get() == null) return state;
        // Any active scope on this thread is enough, and the state must have GateBlock.FACING;
        // CLOCKWISE_90, for example, turns NORTH into EAST.
        return state.setValue(GateBlock.FACING,
                rotation.rotate(state.getValue(GateBlock.FACING)));
    }

    private static BlockPos transformPosition(Object transform, BlockPos pos) {
        return (BlockPos) invokeTransform(transform, "apply", new Class<?>[] { BlockPos.class }, pos);
    }

    private static Object invokeTransform(Object transform, String method, Class<?>[] types, Object... arguments) {
        try {
            return OptionalApiMethods.callExact(transform, method, types, arguments);
        } catch (ReflectiveOperationException error) {
            // Any reflective failure aborts the move with an IllegalStateException.
            throw new IllegalStateException("Cannot move a Stargate through Sable assembly", error);
        }
    }

    @Override
    public void close() {
        if (gates.isEmpty()) return;
        try {
            for (Move move : gates) {
                GateBlockEntity source = move.source();
                // Only sources the move has removed are handled; a source still in place is
                // skipped.
                if (!source.isRemoved()) continue;
                GateVehicleCompat.remove(source);
                // The copy is accepted only when the destination holds a gate entity of the same
                // block with the same network id; the network entry then moves to it and the
                // target is resynchronised.
                if (targetLevel.getBlockEntity(move.destination()) instanceof GateBlockEntity target
                        && source.getBlockState().is(target.getBlockState().getBlock())
                        && Objects.equals(source.networkId(), target.networkId())) {
                    GateNetwork.relocate(source, target);
                    target.synchronize();
                } else {
                    // Otherwise the removed source is taken off the network and a warning is
                    // logged, so no entry keeps pointing at a gate that is gone.
                    source.removedFromNetwork();
                    LOG.warn("Sable removed the original Stargate at {} without copying its controller to {}",
                            source.getBlockPos(), move.destination());
                }
            }
            // Schedule a validation pass for the moved proxy blocks.
            for (BlockPos pos : destinationParts) {
                BlockState state = targetLevel.getBlockState(pos);
                // The delay of 100 game ticks is about five seconds at the normal 20 ticks per
                // second.
                if (isProxy(state)) targetLevel.scheduleTick(pos, state.getBlock(), 100);
            }
        } finally {
            // Runs even if relinking throws, so the thread never keeps a finished scope; the outer
            // scope becomes active again, or the slot is cleared.
            if (parent == null) ACTIVE.remove();
            else ACTIVE.set(parent);
        }
    }
}
