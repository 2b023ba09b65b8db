// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.graph;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The rail network: nodes by location and the edges leaving each node. */
public class TrackGraph {
    private static int nextNetId;

    public UUID id = UUID.randomUUID();
    private final int netId = nextNetId++;
    private final Map<TrackNodeLocation, TrackNode> nodes = new HashMap<>();
    private final Map<Integer, TrackNode> nodesById = new HashMap<>();
    private final Map<TrackNode, Map<TrackNode, TrackEdge>> connections = new HashMap<>();

    public TrackNode locateNode(TrackNodeLocation location) {
        return nodes.get(location);
    }

    public TrackNode getNode(int netId) {
        return nodesById.get(netId);
    }

    public Map<TrackNode, TrackEdge> getConnectionsFrom(TrackNode node) {
        return node == null ? Map.of() : connections.getOrDefault(node, Map.of());
    }

    private TrackNode node(TrackNodeLocation location) {
        return nodes.computeIfAbsent(location, at -> {
            // Node ids here count up from zero separately in each graph, so two graphs can give
            // out the same id; Create takes node ids from a single counter shared by all graphs.
            TrackNode node = new TrackNode(at, nodesById.size());
            nodesById.put(node.getNetId(), node);
            return node;
        });
    }

    /** Joins two locations both ways. */
    public void connect(TrackNodeLocation a, TrackNodeLocation b, boolean portal) {
        TrackNode first = node(a), second = node(b);
        connections.computeIfAbsent(first, n -> new LinkedHashMap<>()).put(second, new TrackEdge(first, second, portal));
        connections.computeIfAbsent(second, n -> new LinkedHashMap<>()).put(first, new TrackEdge(second, first, portal));
    }

    /** Drops the edges between two locations, both ways. */
    public void disconnect(TrackNodeLocation a, TrackNodeLocation b) {
        TrackNode first = nodes.get(a), second = nodes.get(b);
        if (first == null || second == null) return;
        connections.getOrDefault(first, new HashMap<>()).remove(second);
        connections.getOrDefault(second, new HashMap<>()).remove(first);
    }
}
