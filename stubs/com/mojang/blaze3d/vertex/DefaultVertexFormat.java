// Stand-in for Minecraft's client (blaze3d) (not the real code): only what this mod uses.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    // Sizes in bytes as in the game: position, colour, uv, overlay, light, normal(+pad).
    public static final VertexFormat BLOCK = new VertexFormat(32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(36);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(16);
    public static final VertexFormat POSITION_TEX = new VertexFormat(20);
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat(20);
}
