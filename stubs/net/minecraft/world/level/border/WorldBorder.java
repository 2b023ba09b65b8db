// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.999997E7F;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1, pos.getZ() + 1);
    }

    public boolean isWithinBounds(Vec3 pos) {
        return isWithinBounds(pos.x, pos.z);
    }

    public boolean isWithinBounds(ChunkPos pos) {
        return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX() + 1, pos.getMaxBlockZ() + 1);
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ, box.maxX - 1.0E-5F, box.maxZ - 1.0E-5F);
    }

    public boolean isWithinBounds(double x, double z) {
        return isWithinBounds(x, z, 0.0);
    }

    public boolean isWithinBounds(double x, double z, double margin) {
        return x >= getMinX() - margin && x < getMaxX() + margin && z >= getMinZ() - margin && z < getMaxZ() + margin;
    }

    private boolean isWithinBounds(double x1, double z1, double x2, double z2) {
        return isWithinBounds(x1, z1) && isWithinBounds(x2, z2);
    }

    public double getMinX() {
        return Math.max(centerX - size / 2.0, -2.9999984E7);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2.0, -2.9999984E7);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2.0, 2.9999984E7);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2.0, 2.9999984E7);
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        return size;
    }

    /**
     * Minecraft also notifies border listeners here; this stub does not.
     */
    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    /**
     * Minecraft's setSize also tells every border listener and replaces any moving border; this
     * stub only stores the size.
     */
    public void setSize(double size) {
        this.size = size;
    }
}
