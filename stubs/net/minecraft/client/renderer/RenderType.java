// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

// A named render type with its format and state; render types for one texture are cached as in the game.
public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    /**
     * This keeps only the no-cull state; the game's lines type also blends translucently and sets
     * a shader, line width and layering.
     */
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES,
            1536, false, false, CompositeState.builder().setCullState(NO_CULL).createCompositeState(false));
    /**
     * This uses plain translucent blending; the game's lightning type has its own blending, shader
     * and output target.
     */
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
            1536, false, true, CompositeState.builder().setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(false));
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private final CompositeState state;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, CompositeState state) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
        this.state = state;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * No shader state is set, so shaderState stays null, unlike the game, where each entity type
     * carries its own shader.
     */
    private static RenderType entity(String name, ResourceLocation texture, TransparencyStateShard transparency, CullStateShard cull,
            boolean translucent) {
        return CACHE.computeIfAbsent(name + ":" + texture, key -> create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                1536, true, translucent, CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(transparency).setCullState(cull).setLightmapState(LIGHTMAP).setOverlayState(OVERLAY)
                        .createCompositeState(true)));
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return entity("entity_solid", texture, NO_TRANSPARENCY, CULL, false);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture, NO_TRANSPARENCY, CULL, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, NO_TRANSPARENCY, NO_CULL, false);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture, TRANSLUCENT_TRANSPARENCY, NO_CULL, true);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return entity("entity_translucent_cull", texture, TRANSLUCENT_TRANSPARENCY, CULL, true);
    }

    /**
     * This is built like entityTranslucent here; the game's emissive type writes color only, uses
     * no lightmap and sets its own shader.
     */
    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture, TRANSLUCENT_TRANSPARENCY, NO_CULL, true);
    }

    /**
     * This is built like the other entity types, where the game's eyes type blends additively,
     * writes color only, has no lightmap, overlay or outline, and sorts on upload.
     */
    public static RenderType eyes(ResourceLocation texture) {
        return entity("eyes", texture, TRANSLUCENT_TRANSPARENCY, CULL, false);
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType lines() {
        return LINES;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public CompositeState state() {
        return state;
    }

    public static final class CompositeState {
        final TextureStateShard textureState;
        final ShaderStateShard shaderState;
        final TransparencyStateShard transparencyState;
        final CullStateShard cullState;
        final LightmapStateShard lightmapState;
        final OverlayStateShard overlayState;
        final WriteMaskStateShard writeMaskState;
        final boolean outline;

        CompositeState(CompositeStateBuilder builder, boolean outline) {
            this.textureState = builder.textureState;
            this.shaderState = builder.shaderState;
            this.transparencyState = builder.transparencyState;
            this.cullState = builder.cullState;
            this.lightmapState = builder.lightmapState;
            this.overlayState = builder.overlayState;
            this.writeMaskState = builder.writeMaskState;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            /**
             * These are left null when unset, where the game defaults to an empty texture state
             * and an empty shader state.
             */
            private TextureStateShard textureState;
            private ShaderStateShard shaderState;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;

            public CompositeStateBuilder setTextureState(TextureStateShard state) {
                this.textureState = state;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                this.shaderState = state;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                this.transparencyState = state;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                this.cullState = state;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
                this.lightmapState = state;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
                this.overlayState = state;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                this.writeMaskState = state;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(this, outline);
            }
        }
    }
}
