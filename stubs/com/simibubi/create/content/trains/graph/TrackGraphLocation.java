// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.graph;

import net.createmod.catnip.data.Couple;

/** A place on the graph: the ends of an edge and the distance from its first end. */
public class TrackGraphLocation {
    public TrackGraph graph;
    public Couple<TrackNodeLocation> edge;
    public double position;
}
