// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.track.TrackBlock;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TrackGraphHelper {
    private TrackGraphHelper() {
    }

    /** The middle of the rail at pos, on its edge oriented along the axis in the given sense; null off the graph. */
    public static TrackGraphLocation getGraphLocationAt(Level level, BlockPos pos, Direction.AxisDirection direction, Vec3 axis) {
        if (!(level.getBlockState(pos).getBlock() instanceof TrackBlock)) return null;
        Vec3 half = axis.scale(direction == Direction.AxisDirection.POSITIVE ? 0.5 : -0.5);
        Vec3 center = Vec3.atBottomCenterOf(pos);
        TrackGraphLocation location = new TrackGraphLocation();
        location.graph = Create.RAILWAYS.graph();
        location.edge = Couple.create(new TrackNodeLocation(level.dimension(), center.subtract(half)),
                new TrackNodeLocation(level.dimension(), center.add(half)));
        location.position = 0.5;
        TrackNode from = location.graph.locateNode(location.edge.getFirst());
        return from != null && location.graph.getConnectionsFrom(from).containsKey(location.graph.locateNode(location.edge.getSecond())) ? location : null;
    }
}
