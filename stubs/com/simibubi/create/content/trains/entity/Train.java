// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.world.level.Level;

/** A train: its carriages front to back, the gaps between them, its speed (blocks a tick) and its graph. */
public class Train {
    public UUID id = UUID.randomUUID();
    public List<Carriage> carriages;
    public List<Double> carriageSpacing;
    public TrackGraph graph;
    public double speed, targetSpeed;
    public TrainStatus status = new TrainStatus(this);
    public ScheduleRuntime runtime = new ScheduleRuntime();

    public Train(TrackGraph graph, List<Carriage> carriages, List<Double> carriageSpacing) {
        this.graph = graph;
        this.carriages = new ArrayList<>(carriages);
        this.carriageSpacing = List.copyOf(carriageSpacing);
        carriages.forEach(carriage -> carriage.train = this);
    }

    /** Speeds up or slows down toward the target, moves the leading carriage and the rest by what it moved. */
    public void tick(Level level) {
        if (runtime.paused) return;
        speed = Math.abs(targetSpeed - speed) < 0.05 ? targetSpeed : speed + Math.signum(targetSpeed - speed) * 0.05;
        if (speed == 0 || carriages.isEmpty()) return;
        double wanted = speed;
        List<Carriage> order = new ArrayList<>(carriages);
        if (wanted < 0) java.util.Collections.reverse(order);
        double moved = order.get(0).travel(level, graph, wanted, null, null, 0);
        for (Carriage carriage : order.subList(1, order.size())) carriage.travel(level, graph, moved, null, null, 0);
        if (Math.abs(moved) < Math.abs(wanted)) status.endOfTrack();
    }

    /** Visits every wheel point from the rear to the front with its distance from the point visited before. */
    public void forEachTravellingPointBackwards(BiConsumer<TravellingPoint, Double> callback) {
        for (int index = carriages.size() - 1; index >= 0; index--) {
            Carriage carriage = carriages.get(index);
            callback.accept(carriage.getTrailingPoint(), index == carriages.size() - 1 ? 0 : carriageSpacing.get(index));
            callback.accept(carriage.getLeadingPoint(), (double) carriage.bogeySpacing);
        }
    }
}
