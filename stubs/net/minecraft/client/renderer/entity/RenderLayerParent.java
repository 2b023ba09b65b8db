// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<T, U> {
}
