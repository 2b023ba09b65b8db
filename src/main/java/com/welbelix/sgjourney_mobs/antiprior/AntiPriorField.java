/*
 * Indexes loaded device positions per server level and answers whether a point lies inside an
 * enabled device's sphere. AntiPriorEntity maintains the index through loaded and unloaded;
 * suppresses adds the mob-type check, and SuppressedMeleeGoal polls it whenever it decides whether
 * to run.
 */
package com.welbelix.sgjourney_mobs.antiprior;

import com.welbelix.sgjourney_mobs.entities.Adria;
import com.welbelix.sgjourney_mobs.entities.OriDoci;
import com.welbelix.sgjourney_mobs.entities.OriPrior;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class AntiPriorField {
    public static final int RADIUS = 32;
    /**
     * Weak keys let a level that is no longer referenced drop out together with its set; only
     * server levels are ever added, so client-side queries find nothing.
     */
    private static final WeakHashMap<ServerLevel, Set<BlockPos>> DEVICES = new WeakHashMap<>();

    private AntiPriorField() { }

    static void loaded(AntiPriorEntity device) {
        if (device.getLevel() instanceof ServerLevel level)
            DEVICES.computeIfAbsent(level, ignored -> new HashSet<>()).add(device.getBlockPos().immutable());
    }

    static void unloaded(AntiPriorEntity device) {
        if (!(device.getLevel() instanceof ServerLevel level)) return;
        Set<BlockPos> positions = DEVICES.get(level);
        if (positions != null) {
            positions.remove(device.getBlockPos());
            // Empty sets are removed so contains can stop at the null check; removing a position
            // that was never added does nothing.
            if (positions.isEmpty()) DEVICES.remove(level);
        }
    }
    public static boolean affected(Entity entity) {
        return entity instanceof OriPrior || entity instanceof OriDoci || entity instanceof Adria;
    }

    public static boolean suppresses(Entity entity) {
        return affected(entity) && contains(entity.level(), entity.getX(), entity.getY(), entity.getZ());
    }

    // Spherical range measured from the device's center, slightly above its base.
    public static boolean within(BlockPos device, double x, double y, double z) {
        double dx = x - (device.getX() + .5), dy = y - (device.getY() + .1), dz = z - (device.getZ() + .5);
        // Example: a device at (0, 64, 0) is centered at (0.5, 64.1, 0.5); a point at x = 32.5 at
        // that height gives 32 squared = 1024, exactly the limit, so it counts as inside.
        return dx * dx + dy * dy + dz * dz <= RADIUS * RADIUS;
    }

    public static boolean contains(Level world, double x, double y, double z) {
        if (!(world instanceof ServerLevel level)) return false;
        Set<BlockPos> positions = DEVICES.get(level);
        if (positions == null) return false;
        // Only positions in loaded chunks are read, and each is rechecked against its live block
        // state, so a replaced or switched-off device stops counting even while its entry remains.
        for (BlockPos pos : positions)
            if (within(pos, x, y, z) && level.hasChunkAt(pos)) {
                BlockState state = level.getBlockState(pos);
                if (state.is(AntiPriorRegistration.DEVICE.get()) && state.getValue(AntiPriorBlock.ENABLED)) return true;
            }
        return false;
    }
}
