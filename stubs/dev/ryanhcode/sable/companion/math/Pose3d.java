// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Where a sub-level stands: its rotation point (in plot space) sits at position, turned by orientation. */
public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Vector3d position() {
        return position;
    }

    public Quaterniond orientation() {
        return orientation;
    }

    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    public Pose3d set(Pose3d other) {
        position.set(other.position);
        orientation.set(other.orientation);
        rotationPoint.set(other.rotationPoint);
        return this;
    }

    @Override
    public Vec3 transformPosition(Vec3 local) {
        return transformNormal(local.subtract(rotationPoint.x, rotationPoint.y, rotationPoint.z)).add(position.x, position.y, position.z);
    }

    @Override
    public Vec3 transformPositionInverse(Vec3 world) {
        return transformNormalInverse(world.subtract(position.x, position.y, position.z)).add(rotationPoint.x, rotationPoint.y, rotationPoint.z);
    }

    @Override
    public Vec3 transformNormal(Vec3 local) {
        Vector3d v = orientation.transform(new Vector3d(local.x, local.y, local.z));
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 transformNormalInverse(Vec3 world) {
        Vector3d v = orientation.transformInverse(new Vector3d(world.x, world.y, world.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** The axis-aligned box around the eight transformed corners of a box. */
    public AABB transformBox(AABB box, boolean inverse) {
        AABB out = null;
        for (int i = 0; i < 8; i++) {
            Vec3 corner = new Vec3((i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ);
            Vec3 p = inverse ? transformPositionInverse(corner) : transformPosition(corner);
            out = out == null ? new AABB(p, p) : out.minmax(new AABB(p, p));
        }
        return out;
    }
}
