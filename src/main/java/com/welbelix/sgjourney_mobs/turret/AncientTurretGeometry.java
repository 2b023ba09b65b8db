/*
 * Converts between part indices and cell offsets, and works out where each of the two barrels
 * points in block-local space, mirroring vertically for ceiling mounts.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Cell layout of the turret multiblock and the positions of its barrels. */
final class AncientTurretGeometry {
    static final int WIDTH = 5;
    static final int LAYERS = 3;
    static final int CELLS = WIDTH * WIDTH * LAYERS;
    static final int ROOT = part(0, 0, 0);
    static final double PIVOT_Y = 1.12D;
    static final double MUZZLE = 2.42D;
    static final double BARREL_OFFSET = .36D;

    private AncientTurretGeometry() {}

    /**
     * The inverse of offset for floor turrets, with x and z in -2..2 and layer in 0..2; part(0, 0,
     * 0) = 12.
     */
    static int part(int x, int y, int z) { return y * 25 + (z + 2) * 5 + x + 2; }

    static BlockPos offset(int part, boolean ceiling) {
        // Layers grow downward when ceiling is set.
        return new BlockPos(part % 5 - 2, (ceiling ? -1 : 1) * (part / 25), part / 5 % 5 - 2);
    }

    static Vec3 reflectNormal(Vec3 base, boolean ceiling) {
        return ceiling ? new Vec3(base.x, -base.y, base.z) : base;
    }

    /** Mirrors a point vertically within the block for ceiling-mounted turrets. */
    static Vec3 modelPoint(Vec3 reflected, boolean ceiling) {
        return ceiling ? new Vec3(reflected.x, 1 - reflected.y, reflected.z) : reflected;
    }

    static Vec3 rotateYaw(Vec3 vector, float yaw) {
        // Rotates about the vertical axis by -yaw; for example, (1, 0, 0) at yaw 90 becomes (0, 0,
        // 1).
        double angle = Math.toRadians(-yaw);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3(vector.x * cos + vector.z * sin, vector.y, -vector.x * sin + vector.z * cos);
    }

    static Vec3 modelDirection(float pitch, float yaw) { return Vec3.directionFromRotation(pitch, yaw); }

    static Vec3 barrel(float pitch, float yaw, int index, double distance, boolean ceiling) {
        // Barrel 0 sits on the negative side and any other index on the positive side, 0.36 from
        // the pivot along an axis kept at right angles to the aim pitch.
        double sign = index == 0 ? -BARREL_OFFSET : BARREL_OFFSET;
        double radians = Math.toRadians(pitch);
        Vec3 yawOffset = rotateYaw(new Vec3(0, sign * Math.cos(radians), sign * Math.sin(radians)), yaw);
        Vec3 base = new Vec3(0, PIVOT_Y, 0).add(yawOffset);
        // For example, pitch 0, yaw 0, index 1 and distance MUZZLE give (0, 1.48, 2.42), which
        // becomes (0, -0.48, 2.42) with ceiling set.
        return modelPoint(base.add(modelDirection(pitch, yaw).scale(distance)), ceiling);
    }
}
