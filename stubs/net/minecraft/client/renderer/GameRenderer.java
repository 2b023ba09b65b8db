// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE =
            new ShaderInstance("rendertype_entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY);
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() {
        return RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE;
    }
}
