// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

/** A read-only pose: maps plot positions and directions into the level and back. */
public interface Pose3dc {
    Vec3 transformPosition(Vec3 local);

    Vec3 transformPositionInverse(Vec3 world);

    Vec3 transformNormal(Vec3 local);

    Vec3 transformNormalInverse(Vec3 world);
}
