// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
}
