// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        return x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7 ? EMPTY : new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB b) {
        return create(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /**
     * Only concatenates the two box lists, so overlapping boxes stay separate and toAabbs returns
     * each one: or(block(), block()) gives two unit boxes here, where Minecraft joins the shapes
     * into one.
     */
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        List<AABB> all = new ArrayList<>(a.boxes);
        all.addAll(b.boxes);
        return new VoxelShape(all);
    }

    public static VoxelShape or(VoxelShape a, VoxelShape... rest) {
        VoxelShape r = a;
        for (VoxelShape s : rest) {
            r = or(r, s);
        }
        return r;
    }

    // Largest movement along the axis (sign of desired) that keeps the box clear of the shapes.
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double desired) {
        for (VoxelShape s : shapes) {
            for (AABB b : s.boxes) {
                desired = clip(axis, box, b, desired);
                if (Math.abs(desired) < 1.0E-7) {
                    return 0.0;
                }
            }
        }
        return desired;
    }

    private static double clip(Direction.Axis axis, AABB box, AABB b, double d) {
        boolean x = axis == Direction.Axis.X, y = axis == Direction.Axis.Y, z = axis == Direction.Axis.Z;
        if (!x && (b.maxX <= box.minX || b.minX >= box.maxX)) return d;
        if (!y && (b.maxY <= box.minY || b.minY >= box.maxY)) return d;
        if (!z && (b.maxZ <= box.minZ || b.minZ >= box.maxZ)) return d;
        double lo = x ? box.minX : y ? box.minY : box.minZ, hi = x ? box.maxX : y ? box.maxY : box.maxZ;
        double blo = x ? b.minX : y ? b.minY : b.minZ, bhi = x ? b.maxX : y ? b.maxY : b.maxZ;
        if (d > 0 && blo >= hi - 1.0E-7) {
            return Math.min(d, blo - hi);
        }
        if (d < 0 && bhi <= lo + 1.0E-7) {
            return Math.max(d, bhi - lo);
        }
        return d;
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
