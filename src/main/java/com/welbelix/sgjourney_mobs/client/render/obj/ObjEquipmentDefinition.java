/*
 * Describes one armour piece: its slot, OBJ model, texture, base transform and ambient fill flag.
 * It also holds the OBJ groups to draw, each tied to a body part and transform, and per-material
 * settings.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public record ObjEquipmentDefinition(
    String id,
    ObjEquipmentSlot slot,
    ResourceLocation obj,
    ResourceLocation texture,
    ObjTransform transform,
    boolean ambientFill,
    Map<String, ObjGroupRenderInfo> groupsToRender,
    Map<String, ObjMaterialDefinition> materials
) {
    /**
     * Constructor for pieces with no material settings; materials becomes an empty immutable map.
     */
    public ObjEquipmentDefinition(
        String id,
        ObjEquipmentSlot slot,
        ResourceLocation obj,
        ResourceLocation texture,
        ObjTransform transform,
        boolean ambientFill,
        Map<String, ObjGroupRenderInfo> groupsToRender
    ) {
        this(id, slot, obj, texture, transform, ambientFill, groupsToRender, Map.of());
    }
}
