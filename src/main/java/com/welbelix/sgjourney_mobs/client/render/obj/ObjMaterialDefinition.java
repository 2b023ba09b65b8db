package com.welbelix.sgjourney_mobs.client.render.obj;

import net.minecraft.resources.ResourceLocation;

/**
 * Texture and render mode used for one OBJ material.
 */
public record ObjMaterialDefinition(ResourceLocation texture, ObjMaterialRenderMode renderMode) {}
