// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

/** A box in level coordinates. */
public record BoundingBox3d(AABB box) {
    public AABB toMojang() {
        return box;
    }
}
