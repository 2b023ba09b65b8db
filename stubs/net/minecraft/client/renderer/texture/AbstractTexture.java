// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
