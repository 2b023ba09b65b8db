// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    // A flowing state of this fluid, never a source: amount is its level 1..8, falling a column.
    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(this, amount, falling);
    }
}
