// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class ShaderStateShard {
    }
    public static class TextureStateShard {
    }
}
