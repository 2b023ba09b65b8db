// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A wheel's place on the graph: an edge from node1 to node2 and the distance along it. Travelling runs
 * from edge to edge; at a portal edge it asks the portal listener, which stops it there when it answers true.
 */
public class TravellingPoint {
    public TrackNode node1, node2;
    public TrackEdge edge;
    public double position;

    public enum SteerDirection { NONE, LEFT, RIGHT }

    /** Picks the edge to take from the choices at a node. */
    public interface ITrackSelector extends BiFunction<TrackGraph, List<Map.Entry<TrackNode, TrackEdge>>, Map.Entry<TrackNode, TrackEdge>> {
    }

    public interface IEdgePointListener extends Predicate<Double> {
    }

    public interface ITurnListener {
        void accept(double distance, TrackEdge edge);
    }

    /** Asked with a portal edge's two ends; true stops the point before it. */
    public interface IPortalListener extends Predicate<Couple<TrackNodeLocation>> {
    }

    public TravellingPoint() {
    }

    public TravellingPoint(TrackNode node1, TrackNode node2, TrackEdge edge, double position, boolean flipped) {
        this.node1 = node1;
        this.node2 = node2;
        this.edge = edge;
        this.position = position;
    }

    /** Takes the choice that turns least from the current edge (the only steering here). */
    public ITrackSelector steer(SteerDirection direction, Vec3 upNormal) {
        return (graph, choices) -> choices.stream().max(Comparator.comparingDouble(choice -> heading(edge).dot(heading(choice.getValue())))).orElse(null);
    }

    private static Vec3 heading(TrackEdge edge) {
        Vec3 delta = edge.node2.getLocation().getLocation().subtract(edge.node1.getLocation().getLocation());
        return delta.lengthSqr() == 0 ? Vec3.ZERO : delta.normalize();
    }

    /** Moves by distance (backwards when negative) and returns the signed distance actually moved. */
    public double travel(TrackGraph graph, double distance, ITrackSelector selector, IEdgePointListener signals,
                         ITurnListener turns, IPortalListener portals) {
        if (edge == null || distance == 0) return 0;
        if (distance < 0) {
            reverse(graph);
            double moved = travel(graph, -distance, selector, signals, turns, portals);
            reverse(graph);
            return -moved;
        }
        double moved = 0, left = distance;
        while (true) {
            double room = edge.getLength() - position;
            if (left <= room) {
                position += left;
                return moved + left;
            }
            moved += room;
            left -= room;
            position = edge.getLength();
            List<Map.Entry<TrackNode, TrackEdge>> choices = new ArrayList<>();
            for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(node2).entrySet())
                if (entry.getKey() != node1) choices.add(entry);
            Map.Entry<TrackNode, TrackEdge> next = choices.isEmpty() ? null : selector == null ? steer(SteerDirection.NONE, null).apply(graph, choices) : selector.apply(graph, choices);
            if (next == null) return moved;
            TrackEdge nextEdge = next.getValue();
            if (nextEdge.isInterDimensional()
                    && portals.test(Couple.create(nextEdge.node1.getLocation(), nextEdge.node2.getLocation()))) return moved;
            turns.accept(moved, nextEdge);
            node1 = nextEdge.node1;
            node2 = nextEdge.node2;
            edge = nextEdge;
            position = 0;
        }
    }

    /** Travel that stops at any portal. */
    public double travel(TrackGraph graph, double distance, ITrackSelector selector) {
        return travel(graph, distance, selector, at -> false, (at, turn) -> {}, pair -> true);
    }

    private void reverse(TrackGraph graph) {
        TrackEdge back = graph.getConnectionsFrom(node2).get(node1);
        if (back == null) return;
        position = edge.getLength() - position;
        TrackNode first = node1;
        node1 = node2;
        node2 = first;
        edge = back;
    }

    public Vec3 getPosition(TrackGraph graph) {
        Vec3 from = node1.getLocation().getLocation(), to = node2.getLocation().getLocation();
        double length = edge.getLength();
        return length == 0 ? to : from.add(to.subtract(from).scale(position / length));
    }

    /** The level the point is in: a point at the far end of a portal edge has crossed it. */
    public ResourceKey<Level> getDimension() {
        return (position >= edge.getLength() ? node2 : node1).getLocation().getDimension();
    }

    /** A copy on the same edge. */
    public TravellingPoint copy() {
        return new TravellingPoint(node1, node2, edge, position, false);
    }

    public void moveTo(TravellingPoint other) {
        node1 = other.node1;
        node2 = other.node2;
        edge = other.edge;
        position = other.position;
    }
}
