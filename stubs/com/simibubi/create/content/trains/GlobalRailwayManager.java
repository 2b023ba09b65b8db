// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** The trains and the track network; here all rails, in every level, form one graph. */
public class GlobalRailwayManager {
    public Map<UUID, Train> trains = new LinkedHashMap<>();
    public Map<UUID, TrackGraph> trackNetworks = new LinkedHashMap<>();

    public TrackGraph graph() {
        if (trackNetworks.isEmpty()) {
            TrackGraph graph = new TrackGraph();
            trackNetworks.put(graph.id, graph);
        }
        return trackNetworks.values().iterator().next();
    }

    public void addTrain(Train train) {
        trains.put(train.id, train);
    }

    /** Each train moves once a tick, in the level its leading point is in. */
    public void tick(MinecraftServer server) {
        for (Train train : List.copyOf(trains.values())) {
            ServerLevel level = server.getLevel(train.carriages.getFirst().getLeadingPoint().getDimension());
            if (level != null) train.tick(level);
        }
    }

    public void clear() {
        trains.clear();
        trackNetworks.clear();
    }
}
