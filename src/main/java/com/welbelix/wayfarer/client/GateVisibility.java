/*
 * Supplies the culling box for a gate ring: the ring is about 9.5 blocks across and spans 0.25
 * below to 8.25 above the block. The box is 1.5 blocks deep on each side of the block centre, and
 * while opening it reaches 8 blocks out on the facing side only.
 */
package com.welbelix.wayfarer.client;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Render bounds of a gate ring, extended further toward the facing side while opening.
 */
final class GateVisibility {
    static AABB bounds(final BlockPos pos, final Direction front, final boolean opening) {
        final double x = pos.getX() + 0.5;
        final double z = pos.getZ() + 0.5;
        // Only the facing side uses this reach; the back side always stays at 1.5.
        final double reach = opening ? 8.0 : 1.5;
        // For a gate facing east (stepX 1) while opening, x spans from centre - 1.5 to centre + 8,
        // and z spans ±4.75.
        if (front.getAxis() == Direction.Axis.X) {
            return new AABB(
                    x - (front.getStepX() < 0 ? reach : 1.5),
                    pos.getY() - 0.25,
                    z - 4.75,
                    x + (front.getStepX() > 0 ? reach : 1.5),
                    pos.getY() + 8.25,
                    z + 4.75);
        }
        return new AABB(
                x - 4.75,
                pos.getY() - 0.25,
                z - (front.getStepZ() < 0 ? reach : 1.5),
                x + 4.75,
                pos.getY() + 8.25,
                z + (front.getStepZ() > 0 ? reach : 1.5));
    }

    private GateVisibility() {}
}
