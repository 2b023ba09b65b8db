// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.graph;

/** A node of the track graph, numbered within its graph. */
public class TrackNode {
    private final TrackNodeLocation location;
    private final int netId;

    public TrackNode(TrackNodeLocation location, int netId) {
        this.location = location;
        this.netId = netId;
    }

    public TrackNodeLocation getLocation() {
        return location;
    }

    public int getNetId() {
        return netId;
    }
}
