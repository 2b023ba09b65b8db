// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.fluids;

import net.minecraft.world.level.material.Fluid;

// Liquid naquadah and its heavy form; only their identity matters here (no flowing in the world).
public class NaquadahFluid extends Fluid {
    public NaquadahFluid() {
    }
}
