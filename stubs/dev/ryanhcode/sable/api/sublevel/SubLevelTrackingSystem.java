// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.api.sublevel;

import net.minecraft.world.level.Level;

/** Keeps clients' copies of sub-levels in step; their poses are interpolated by game tick. */
public class SubLevelTrackingSystem {
    private final Level level;

    SubLevelTrackingSystem(Level level) {
        this.level = level;
    }

    public int getInterpolationTick() {
        return (int) level.getGameTime();
    }
}
