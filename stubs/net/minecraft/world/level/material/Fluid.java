// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class Fluid {
    private final FluidState defaultState;

    protected Fluid() {
        this.defaultState = new FluidState(this, 8);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public int getTickDelay(LevelReader level) {
        return this == Fluids.LAVA ? 30 : 5;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    protected boolean isEmpty() {
        return this == Fluids.EMPTY;
    }
}
