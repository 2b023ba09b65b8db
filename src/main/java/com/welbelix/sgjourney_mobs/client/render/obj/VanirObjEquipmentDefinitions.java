/*
 * Builds the four Vanir armour definitions (helmet, chestplate, leggings and boots) from one OBJ
 * mesh and one base texture. Each definition pairs an equipment slot with the mesh groups it
 * draws. Each group is bound to a body part of the player model and given the same 1/16 transform.
 * All four get equal material maps that link material names to textures. The helper methods fill
 * insertion-ordered maps and return Map.copyOf of them. Map.copyOf is unmodifiable and has an
 * unspecified iteration order, so callers can't rely on the order entries were added.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * OBJ equipment definitions for the four Vanir armour pieces. They share one
 * mesh and material set; each piece has its own slot and group list.
 */
public final class VanirObjEquipmentDefinitions {
    private static final String MODID = "sgjourney_mobs";
    private static final ResourceLocation OBJ = id("models/obj/armor/vanir_mekasuit/vanir_mekasuit.obj");
    private static final ResourceLocation TEXTURE = id("textures/models/armor/vanir_mekasuit/vanir_armor.png");
    /**
     * A scale of 0.0625 is 1/16, so a mesh span of 16 units becomes 1.0, with no offset or
     * rotation. It is passed both as each definition's transform and as every group's transform.
     */
    private static final ObjTransform PIXEL_SCALE = new ObjTransform(0.0625f, 0f, 0f, 0f, 0f, 0f, 0f);

    private VanirObjEquipmentDefinitions() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    /**
     * Builds a new map on each call, so each definition gets its own equal copy. The "none" entry
     * reuses the base TEXTURE, and every material uses SOLID mode.
     */
    private static Map<String, ObjMaterialDefinition> materials() {
        Map<String, ObjMaterialDefinition> materials = new LinkedHashMap<>();
        materials.put("none", new ObjMaterialDefinition(TEXTURE, ObjMaterialRenderMode.SOLID));
        materials.put("undersuit", new ObjMaterialDefinition(id("textures/models/armor/vanir_mekasuit/vanir_undersuit.png"), ObjMaterialRenderMode.SOLID));
        materials.put("arm_shoulder", new ObjMaterialDefinition(id("textures/models/armor/vanir_mekasuit/vanir_arm_shoulder.png"), ObjMaterialRenderMode.SOLID));
        materials.put("arm_upper", new ObjMaterialDefinition(id("textures/models/armor/vanir_mekasuit/vanir_arm_upper.png"), ObjMaterialRenderMode.SOLID));
        materials.put("arm_forearm", new ObjMaterialDefinition(id("textures/models/armor/vanir_mekasuit/vanir_arm_forearm.png"), ObjMaterialRenderMode.SOLID));
        materials.put("arm_hand", new ObjMaterialDefinition(id("textures/models/armor/vanir_mekasuit/vanir_arm_hand.png"), ObjMaterialRenderMode.SOLID));
        materials.put("chest_collar", new ObjMaterialDefinition(id("textures/models/armor/vanir_mekasuit/vanir_chest_collar.png"), ObjMaterialRenderMode.SOLID));
        materials.put("back_head", new ObjMaterialDefinition(id("textures/models/armor/vanir_mekasuit/vanir_back_head.png"), ObjMaterialRenderMode.SOLID));
        materials.put("back_body", new ObjMaterialDefinition(id("textures/models/armor/vanir_mekasuit/vanir_back_body.png"), ObjMaterialRenderMode.SOLID));
        return Map.copyOf(materials);
    }

    /**
     * The helmet draws only the "head" group, attached to the head part.
     */
    private static Map<String, ObjGroupRenderInfo> helmetGroups() {
        Map<String, ObjGroupRenderInfo> groups = new LinkedHashMap<>();
        groups.put("head", new ObjGroupRenderInfo(ObjBodyPart.HEAD, PIXEL_SCALE));
        return Map.copyOf(groups);
    }

    /**
     * The chestplate draws the body group plus both arm groups, each following its own arm part.
     */
    private static Map<String, ObjGroupRenderInfo> chestGroups() {
        Map<String, ObjGroupRenderInfo> groups = new LinkedHashMap<>();
        groups.put("body", new ObjGroupRenderInfo(ObjBodyPart.BODY, PIXEL_SCALE));
        groups.put("right_arm", new ObjGroupRenderInfo(ObjBodyPart.RIGHT_ARM, PIXEL_SCALE));
        groups.put("left_arm", new ObjGroupRenderInfo(ObjBodyPart.LEFT_ARM, PIXEL_SCALE));
        return Map.copyOf(groups);
    }

    /**
     * "tassets" is bound to BODY rather than a leg, so it follows the torso while the two leg
     * groups follow their legs.
     */
    private static Map<String, ObjGroupRenderInfo> leggingsGroups() {
        Map<String, ObjGroupRenderInfo> groups = new LinkedHashMap<>();
        groups.put("tassets", new ObjGroupRenderInfo(ObjBodyPart.BODY, PIXEL_SCALE));
        groups.put("right_leg", new ObjGroupRenderInfo(ObjBodyPart.RIGHT_LEG, PIXEL_SCALE));
        groups.put("left_leg", new ObjGroupRenderInfo(ObjBodyPart.LEFT_LEG, PIXEL_SCALE));
        return Map.copyOf(groups);
    }

    /**
     * The boots use the same RIGHT_LEG and LEFT_LEG parts as the leggings' leg groups, so both
     * pieces move together.
     */
    private static Map<String, ObjGroupRenderInfo> bootsGroups() {
        Map<String, ObjGroupRenderInfo> groups = new LinkedHashMap<>();
        groups.put("right_boot", new ObjGroupRenderInfo(ObjBodyPart.RIGHT_LEG, PIXEL_SCALE));
        groups.put("left_boot", new ObjGroupRenderInfo(ObjBodyPart.LEFT_LEG, PIXEL_SCALE));
        return Map.copyOf(groups);
    }

    /**
     * These constants must stay below OBJ, TEXTURE and PIXEL_SCALE. Static fields initialise top
     * to bottom, and helmetGroups() and materials() read those fields while HELMET is being built,
     * so they would still be null if declared after it.
     */
    public static final ObjEquipmentDefinition HELMET = new ObjEquipmentDefinition(
        "vanir_helmet", ObjEquipmentSlot.HELMET, OBJ, TEXTURE, PIXEL_SCALE, false, helmetGroups(), materials());

    public static final ObjEquipmentDefinition CHESTPLATE = new ObjEquipmentDefinition(
        "vanir_chestplate", ObjEquipmentSlot.CHESTPLATE, OBJ, TEXTURE, PIXEL_SCALE, false, chestGroups(), materials());

    public static final ObjEquipmentDefinition LEGGINGS = new ObjEquipmentDefinition(
        "vanir_leggings", ObjEquipmentSlot.LEGGINGS, OBJ, TEXTURE, PIXEL_SCALE, false, leggingsGroups(), materials());

    public static final ObjEquipmentDefinition BOOTS = new ObjEquipmentDefinition(
        "vanir_boots", ObjEquipmentSlot.BOOTS, OBJ, TEXTURE, PIXEL_SCALE, false, bootsGroups(), materials());
}
