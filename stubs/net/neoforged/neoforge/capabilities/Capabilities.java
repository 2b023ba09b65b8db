// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
    public static class EnergyStorage {
    }
    public static class FluidHandler {
    }
    public static class ItemHandler {
    }
}
