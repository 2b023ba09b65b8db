// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

/** A box of whole blocks, both corners included. */
public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public AABB toMojang() {
        return new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
    }
}
