// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.graph;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Where a track node sits: its level and point. */
public class TrackNodeLocation {
    private final ResourceKey<Level> dimension;
    private final Vec3 location;

    public TrackNodeLocation(ResourceKey<Level> dimension, Vec3 location) {
        this.dimension = dimension;
        this.location = location;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public Vec3 getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TrackNodeLocation node && dimension.equals(node.dimension) && location.equals(node.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension, location);
    }

    @Override
    public String toString() {
        return dimension.location() + "@" + location;
    }
}
