// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
    }
}
