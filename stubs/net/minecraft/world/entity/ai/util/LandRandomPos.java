// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

// No terrain search: a random offset within the ranges around the mob.
public class LandRandomPos {
    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontalRange, int verticalRange) {
        RandomSource random = mob.getRandom();
        double dx = random.nextInt(2 * horizontalRange + 1) - horizontalRange;
        double dz = random.nextInt(2 * horizontalRange + 1) - horizontalRange;
        return new Vec3(Math.floor(mob.getX() + dx) + 0.5, mob.getY(), Math.floor(mob.getZ() + dz) + 0.5);
    }
}
