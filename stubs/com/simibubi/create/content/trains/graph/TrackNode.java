// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.graph;

/** A node of the track graph, numbered within its graph. */
public record TrackNode(TrackNodeLocation getLocation, int getNetId) {
}
