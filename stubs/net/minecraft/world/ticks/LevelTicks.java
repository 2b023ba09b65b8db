// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.ticks;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import java.util.function.Consumer;

// A view over the ticks a level has scheduled; clearing goes to the level that keeps them.
public class LevelTicks<T> {
    private final Consumer<BoundingBox> clearer;

    public LevelTicks(Consumer<BoundingBox> clearer) {
        this.clearer = clearer;
    }

    public void clearArea(BoundingBox area) {
        clearer.accept(area);
    }
}
