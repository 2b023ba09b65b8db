// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.entity;

import com.mojang.datafixers.util.Pair;
import com.simibubi.create.content.trains.graph.TrackGraphHelper;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.track.ITrackBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TrainRelocator {
    private TrainRelocator() {
    }

    /**
     * Puts a train's rear point on the rail at pos and the rest of it ahead along lookAngle; false when the track there
     * cannot hold the whole train. With simulate only the check is made.
     */
    public static boolean relocate(Train train, Level level, BlockPos pos, Object bezier, boolean bezierDirection, Vec3 lookAngle, boolean simulate) {
        if (!(level.getBlockState(pos).getBlock() instanceof ITrackBlock track)) return false;
        Pair<Vec3, Direction.AxisDirection> axis = track.getNearestTrackAxis(level, pos, level.getBlockState(pos), lookAngle);
        TrackGraphLocation location = TrackGraphHelper.getGraphLocationAt(level, pos, axis.getSecond(), axis.getFirst());
        if (location == null) return false;
        TrackNode from = location.graph.locateNode(location.edge.getFirst()), to = location.graph.locateNode(location.edge.getSecond());
        TravellingPoint probe = new TravellingPoint(from, to, location.graph.getConnectionsFrom(from).get(to), location.position, false);
        List<TravellingPoint> places = new ArrayList<>();
        List<Double> steps = new ArrayList<>();
        train.forEachTravellingPointBackwards((point, step) -> steps.add(step));
        for (double step : steps) {
            if (probe.travel(location.graph, step, null) < step) return false;
            places.add(probe.copy());
        }
        if (simulate) return true;
        List<TravellingPoint> points = new ArrayList<>();
        train.forEachTravellingPointBackwards((point, step) -> points.add(point));
        for (int index = 0; index < points.size(); index++) points.get(index).moveTo(places.get(index));
        train.graph = location.graph;
        if (level.getServer() != null) train.carriages.forEach(carriage -> carriage.manageEntities(level.getServer()));
        return true;
    }
}
