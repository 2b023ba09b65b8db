// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.fluids.capability;

public interface IFluidHandler {
    public static class FluidAction {
    }
}
