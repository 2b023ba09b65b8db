// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
    public static class AddLayers {
    }
    public static class RegisterLayerDefinitions {
    }
    public static class RegisterRenderers {
    }
}
