// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.graph;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Where a track node sits: its level and point. */
public record TrackNodeLocation(ResourceKey<Level> getDimension, Vec3 getLocation) {
}
