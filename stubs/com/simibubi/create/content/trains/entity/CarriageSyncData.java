// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.entity;

import com.mojang.datafixers.util.Pair;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.network.FriendlyByteBuf;

/** A carriage's wheel places as sent to clients: the node numbers of each point's edge and the distance along it. */
public class CarriageSyncData {
    public List<Pair<Couple<Integer>, Double>> wheelLocations = new ArrayList<>();

    public CarriageSyncData() {
    }

    public CarriageSyncData(FriendlyByteBuf buf) {
        for (int count = buf.readVarInt(); count > 0; count--)
            wheelLocations.add(Pair.of(Couple.create(buf.readVarInt(), buf.readVarInt()), buf.readDouble()));
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(wheelLocations.size());
        for (Pair<Couple<Integer>, Double> wheel : wheelLocations) {
            buf.writeVarInt(wheel.getFirst().getFirst());
            buf.writeVarInt(wheel.getFirst().getSecond());
            buf.writeDouble(wheel.getSecond());
        }
    }

    public void update(Carriage carriage) {
        wheelLocations.clear();
        for (TravellingPoint point : List.of(carriage.getLeadingPoint(), carriage.getTrailingPoint()))
            wheelLocations.add(Pair.of(Couple.create(point.node1.getNetId(), point.node2.getNetId()), point.position));
    }

    /** Puts the carriage's points where the data says, on the train's graph. */
    public void apply(CarriageContraptionEntity entity, Carriage carriage) {
        TrackGraph graph = carriage.train.graph;
        List<TravellingPoint> points = List.of(carriage.getLeadingPoint(), carriage.getTrailingPoint());
        for (int index = 0; index < Math.min(points.size(), wheelLocations.size()); index++) {
            Pair<Couple<Integer>, Double> wheel = wheelLocations.get(index);
            TrackNode first = graph.getNode(wheel.getFirst().getFirst()), second = graph.getNode(wheel.getFirst().getSecond());
            if (first == null || second == null || !graph.getConnectionsFrom(first).containsKey(second)) continue;
            points.get(index).moveTo(new TravellingPoint(first, second, graph.getConnectionsFrom(first).get(second), wheel.getSecond(), false));
        }
    }
}
