// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.misc;

import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public class CoordinateHelper {
    // Positions are scaled by each dimension's coordinate scale (the Nether counts 8x).
    public static double distanceAcrossDimensionsSqr(DimensionType firstType, Vec3 first, DimensionType secondType, Vec3 second) {
        return first.scale(firstType.coordinateScale()).distanceToSqr(second.scale(secondType.coordinateScale()));
    }
}
