// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.graph.TrackGraph;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A carriage: one bogey whose leading and trailing wheel points are bogeySpacing apart, its contraption, and a
 * body entity in each level one of its points is in (two while it straddles a portal).
 */
public class Carriage {
    public Train train;
    public final Couple<CarriageBogey> bogeys;
    public final int bogeySpacing;
    public final Contraption contraption;
    private final Map<ResourceKey<Level>, DimensionalCarriageEntity> entities = new LinkedHashMap<>();

    public Carriage(CarriageBogey bogey, int bogeySpacing, Contraption contraption) {
        this.bogeys = Couple.create(bogey, null);
        this.bogeySpacing = bogeySpacing;
        this.contraption = contraption;
    }

    /** The carriage's body in one level. */
    public static class DimensionalCarriageEntity {
        public WeakReference<CarriageContraptionEntity> entity = new WeakReference<>(null);
        public boolean pointsInitialised;
        public Object pivot;
        public float cutoff;

        public void updateRenderedCutoff() {
            if (pivot == null) cutoff = 0;
        }
    }

    public TravellingPoint getLeadingPoint() {
        return bogeys.getFirst().leading();
    }

    public TravellingPoint getTrailingPoint() {
        return (bogeys.getSecond() != null ? bogeys.getSecond() : bogeys.getFirst()).trailing();
    }

    /**
     * Moves both points by distance, the one ahead first; a portal is crossed when its far level exists. Returns the
     * distance moved. The graph and the points to follow are taken as objects, the shape the mod's wrapper of this
     * method names.
     */
    public double travel(Level level, Object graph, double distance, Object toFollowForward, Object toFollowBackward, int type) {
        MinecraftServer server = level.getServer();
        TravellingPoint.IPortalListener portals = pair -> server == null || server.getLevel(pair.getSecond().getDimension()) == null;
        TravellingPoint first = distance >= 0 ? getLeadingPoint() : getTrailingPoint(), second = distance >= 0 ? getTrailingPoint() : getLeadingPoint();
        double moved = first.travel((TrackGraph) graph, distance, null, at -> false, (at, edge) -> {}, portals);
        second.travel((TrackGraph) graph, moved, null, at -> false, (at, edge) -> {}, portals);
        if (server != null) manageEntities(server);
        return moved;
    }

    public List<ResourceKey<Level>> getPresentDimensions() {
        List<ResourceKey<Level>> dimensions = new ArrayList<>();
        for (TravellingPoint point : List.of(getLeadingPoint(), getTrailingPoint()))
            if (!dimensions.contains(point.getDimension())) dimensions.add(point.getDimension());
        return dimensions;
    }

    public DimensionalCarriageEntity getDimensional(Level level) {
        return entities.computeIfAbsent(level.dimension(), dimension -> new DimensionalCarriageEntity());
    }

    public void forEachPresentEntity(Consumer<CarriageContraptionEntity> callback) {
        for (DimensionalCarriageEntity dimensional : List.copyOf(entities.values())) {
            CarriageContraptionEntity entity = dimensional.entity.get();
            if (entity != null && entity.isAlive()) callback.accept(entity);
        }
    }

    /** Gives the carriage a body in each level it is present in, and removes the bodies in the others. */
    public void manageEntities(MinecraftServer server) {
        List<ResourceKey<Level>> present = getPresentDimensions();
        entities.entrySet().removeIf(entry -> {
            if (present.contains(entry.getKey())) return false;
            CarriageContraptionEntity entity = entry.getValue().entity.get();
            if (entity != null) entity.discard();
            return true;
        });
        for (ResourceKey<Level> dimension : present) {
            ServerLevel level = server.getLevel(dimension);
            DimensionalCarriageEntity dimensional = getDimensional(level);
            CarriageContraptionEntity entity = dimensional.entity.get();
            if (entity == null || entity.isRemoved()) {
                entity = new CarriageContraptionEntity(Create.CARRIAGE.get(), level);
                entity.setCarriage(this);
                dimensional.entity = new java.lang.ref.WeakReference<>(entity);
                alignEntity(level);
                level.addFreshEntity(entity);
                dimensional.pointsInitialised = true;
            }
            alignEntity(level);
        }
    }

    /** Places the body in this level midway between the points there, turned from the trailing to the leading one. */
    public void alignEntity(Level level) {
        DimensionalCarriageEntity dimensional = entities.get(level.dimension());
        CarriageContraptionEntity entity = dimensional == null ? null : dimensional.entity.get();
        if (entity == null) return;
        TravellingPoint lead = getLeadingPoint(), trail = getTrailingPoint();
        Vec3 front = lead.getPosition(train.graph), back = trail.getPosition(train.graph);
        boolean leadHere = lead.getDimension() == level.dimension(), trailHere = trail.getDimension() == level.dimension();
        Vec3 at = leadHere && trailHere ? front.add(back).scale(0.5) : leadHere ? front : back;
        if (leadHere && trailHere && front.distanceToSqr(back) > 0)
            entity.yaw = (float) Math.toDegrees(Math.atan2(front.z - back.z, front.x - back.x));
        entity.setPos(at.x, at.y, at.z);
    }

    public void updateContraptionAnchors() {
        forEachPresentEntity(entity -> alignEntity(entity.level()));
    }
}
