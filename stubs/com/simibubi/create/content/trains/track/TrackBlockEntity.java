// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.track;

import com.mojang.datafixers.util.Pair;
import com.simibubi.create.Create;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A rail's block entity: here only the portal binding (no curves, no tilt). */
public class TrackBlockEntity extends BlockEntity {
    public Pair<ResourceKey<Level>, BlockPos> boundLocation;
    private final Map<BlockPos, Object> connections = new HashMap<>();

    public TrackBlockEntity(BlockPos pos, BlockState state) {
        super(Create.TRACK_ENTITY.get(), pos, state);
    }

    public Map<BlockPos, Object> getConnections() {
        return connections;
    }

    public boolean isTilted() {
        return false;
    }

    /** Binds this portal rail to the one at the other end, and joins their portal ends in the graph. */
    public void bind(ResourceKey<Level> dimension, BlockPos pos) {
        boundLocation = Pair.of(dimension, pos);
        ServerLevel other = level.getServer().getLevel(dimension);
        BlockState there = other.getBlockState(pos);
        if (!there.hasProperty(TrackBlock.SHAPE) || !there.getValue(TrackBlock.SHAPE).isPortal()) return;
        Create.RAILWAYS.graph().connect(TrackBlock.end(level, worldPosition, getBlockState().getValue(TrackBlock.SHAPE).getPortalSide()),
                TrackBlock.end(other, pos, there.getValue(TrackBlock.SHAPE).getPortalSide()), true);
    }

    /** Drops the portal edge of this rail's binding. */
    public void unbind() {
        if (boundLocation == null || !(level instanceof ServerLevel server)) return;
        ServerLevel other = server.getServer().getLevel(boundLocation.getFirst());
        BlockState there = other == null ? null : other.getBlockState(boundLocation.getSecond());
        if (there != null && there.hasProperty(TrackBlock.SHAPE) && there.getValue(TrackBlock.SHAPE).isPortal())
            Create.RAILWAYS.graph().disconnect(TrackBlock.end(level, worldPosition, getBlockState().getValue(TrackBlock.SHAPE).getPortalSide()),
                    TrackBlock.end(other, boundLocation.getSecond(), there.getValue(TrackBlock.SHAPE).getPortalSide()));
        boundLocation = null;
    }

    /** A removed portal rail takes the rail it was bound to with it. */
    public void remove() {
        Pair<ResourceKey<Level>, BlockPos> bound = boundLocation;
        unbind();
        if (bound == null || !(level instanceof ServerLevel server)) return;
        ServerLevel other = server.getServer().getLevel(bound.getFirst());
        if (other != null && other.getBlockEntity(bound.getSecond()) instanceof TrackBlockEntity partner && partner.boundLocation != null)
            other.destroyBlock(bound.getSecond(), true);
    }
}
