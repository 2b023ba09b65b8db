// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.graph;

/** A directed edge from node1 to node2; a portal edge joins two portal rails and has no length. */
public class TrackEdge {
    public TrackNode node1;
    public TrackNode node2;
    private final boolean portal;

    public TrackEdge(TrackNode node1, TrackNode node2, boolean portal) {
        this.node1 = node1;
        this.node2 = node2;
        this.portal = portal;
    }

    /** True for a portal edge whose ends lie in two levels. */
    public boolean isInterDimensional() {
        return portal && !node1.getLocation().getDimension().equals(node2.getLocation().getDimension());
    }

    public double getLength() {
        return portal ? 0 : node1.getLocation().getLocation().distanceTo(node2.getLocation().getLocation());
    }
}
