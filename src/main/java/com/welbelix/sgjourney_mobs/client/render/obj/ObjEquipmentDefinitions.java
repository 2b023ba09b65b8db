/*
 * Declares the armour definitions as constants, one per piece. Helmets pass an empty group map.
 * Chestplates, leggings and boots name OBJ groups such as bodyModel or leftLegModel and tie each
 * one to a body part with its own transform. Pieces of one family share a single OBJ file and
 * differ only in texture and group map. Every constant uses the seven-argument constructor with
 * ambient fill off, so none carries material settings.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ObjEquipmentDefinitions {
    private static final String MODID = "sgjourney_mobs";

    // Helper method to reduce repetition
    private static ObjGroupRenderInfo group(ObjBodyPart bodyPart, ObjTransform transform) {
        // Pairs a body part with a transform for the group maps below.
        return new ObjGroupRenderInfo(bodyPart, transform);
    }

    /**
     * Its base transform is shared by the bird, dog and ra helmets.
     */
    public static final ObjEquipmentDefinition KULL_HELMET = new ObjEquipmentDefinition(
        "kull_helmet",
        ObjEquipmentSlot.HELMET,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/kull/kull_helmet.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/kull/kull_helmet.png"),
        new ObjTransform(0.055f, 0.28f, -0.1f, 0, 180, 180, 180),
        false,
        Map.of()
    );

    /**
     * Same mesh as SERPENT_HELMET_ALT, but with a first transform component of 0.065 instead of
     * the 0.055 every other helmet uses.
     */
    public static final ObjEquipmentDefinition SERPENT_HELMET = new ObjEquipmentDefinition(
        "serpent_helmet",
        ObjEquipmentSlot.HELMET,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/serpent/serpent_helmet.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/serpent/serpent_helmet.png"),
        new ObjTransform(0.065f, 0.28f, -0.1f, 0, 180, 180, 180),
        false,
        Map.of()
    );

    /**
     * Uses the optimized OBJ variant of the bird helmet.
     */
    public static final ObjEquipmentDefinition BIRD_HELMET = new ObjEquipmentDefinition(
        "bird_helmet",
        ObjEquipmentSlot.HELMET,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/bird/bird_helmet_optimized.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/bird/bird_helmet.png"),
        new ObjTransform(0.055f, 0.28f, -0.1f, 0, 180, 180, 180),
        false,
        Map.of()
    );

    /**
     * The arm groups differ from the body group only in the second transform component: -5.6 for
     * the left arm, 4.8 for the right. NECRO_CHESTPLATE uses the same values.
     */
    public static final ObjEquipmentDefinition KULL_CHESTPLATE = new ObjEquipmentDefinition(
        "kull_chestplate",
        ObjEquipmentSlot.CHESTPLATE,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/kull/kulla.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/kull/kulla_chest.png"),
        new ObjTransform(0.055f, 0, 0, 0, 180, 180, 180),
        false,
        Map.of(
            "bodyModel", group(ObjBodyPart.BODY, new ObjTransform(0.055f, 0, 0, 0, 180, 180, 180)),
            "leftArmModel", group(ObjBodyPart.LEFT_ARM, new ObjTransform(0.055f, -5.6f, 0, 0, 180, 180, 180)),
            "rightArmModel", group(ObjBodyPart.RIGHT_ARM, new ObjTransform(0.055f, 4.8f, 0, 0, 180, 180, 180))
        )
    );

    /**
     * Uses the same kulla.obj as the chestplate and boots, with the legs texture. Both leg groups
     * use 0.06 and -11 for the first and third components, mirrored as -2 and 2 in the second.
     */
    public static final ObjEquipmentDefinition KULL_LEGGINGS = new ObjEquipmentDefinition(
        "kull_leggings",
        ObjEquipmentSlot.LEGGINGS,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/kull/kulla.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/kull/kulla_legs.png"),
        new ObjTransform(0.055f, 0, -12, 0, 180, 180, 180),
        false,
        Map.of(
            "leftLegModel", group(ObjBodyPart.LEFT_LEG, new ObjTransform(0.06f, -2f, -11f, 0, 180, 180, 180)),
            "rightLegModel", group(ObjBodyPart.RIGHT_LEG, new ObjTransform(0.06f, 2f, -11f, 0, 180, 180, 180))
        )
    );

    /**
     * Uses the shared helmet transform, with no groups listed.
     */
    public static final ObjEquipmentDefinition DOG_HELMET = new ObjEquipmentDefinition(
        "dog_helmet",
        ObjEquipmentSlot.HELMET,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/dog/dog_helmet.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/dog/dog_helmet.png"),
        new ObjTransform(0.055f, 0.28f, -0.1f, 0, 180, 180, 180),
        false,
        Map.of()
    );

    /**
     * Matches KULL_CHESTPLATE group for group, on the necro mesh with the chest texture.
     */
    public static final ObjEquipmentDefinition NECRO_CHESTPLATE = new ObjEquipmentDefinition(
        "necro_chestplate",
        ObjEquipmentSlot.CHESTPLATE,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/necro/necroa.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/necro/necro_chest.png"),
        new ObjTransform(0.055f, 0, 0, 0, 180, 180, 180),
        false,
        Map.of(
            "bodyModel", group(ObjBodyPart.BODY, new ObjTransform(0.055f, 0, 0, 0, 180, 180, 180)),
            "leftArmModel", group(ObjBodyPart.LEFT_ARM, new ObjTransform(0.055f, -5.6f, 0, 0, 180, 180, 180)),
            "rightArmModel", group(ObjBodyPart.RIGHT_ARM, new ObjTransform(0.055f, 4.8f, 0, 0, 180, 180, 180))
        )
    );

    /**
     * Matches KULL_LEGGINGS except for the leg groups' third component, -13 here against -11.
     */
    public static final ObjEquipmentDefinition NECRO_LEGGINGS = new ObjEquipmentDefinition(
        "necro_leggings",
        ObjEquipmentSlot.LEGGINGS,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/necro/necroa.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/necro/necro_legs.png"),
        new ObjTransform(0.055f, 0, -12, 0, 180, 180, 180),
        false,
        Map.of(
            "leftLegModel", group(ObjBodyPart.LEFT_LEG, new ObjTransform(0.06f, -2f, -13f, 0, 180, 180, 180)),
            "rightLegModel", group(ObjBodyPart.RIGHT_LEG, new ObjTransform(0.06f, 2f, -13f, 0, 180, 180, 180))
        )
    );

    /**
     * The foot groups are bound to LEFT_LEG and RIGHT_LEG rather than the foot parts, and they
     * repeat the base transform unchanged.
     */
    public static final ObjEquipmentDefinition NECRO_BOOTS = new ObjEquipmentDefinition(
        "necro_boots",
        ObjEquipmentSlot.BOOTS,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/necro/necroa.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/necro/necro_feet.png"),
        new ObjTransform(0.055f, 0, -12, 0, 180, 180, 180),
        false,
        Map.of(
            "leftFootModel", group(ObjBodyPart.LEFT_LEG, new ObjTransform(0.055f, 0, -12, 0, 180, 180, 180)),
            "rightFootModel", group(ObjBodyPart.RIGHT_LEG, new ObjTransform(0.055f, 0, -12, 0, 180, 180, 180))
        )
    );

    /**
     * Same OBJ as SERPENT_HELMET with the alternate texture and the usual 0.055 first component.
     */
    public static final ObjEquipmentDefinition SERPENT_HELMET_ALT = new ObjEquipmentDefinition(
        "serpent_helmet_alt",
        ObjEquipmentSlot.HELMET,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/serpent/serpent_helmet.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/serpent/serpent_helmet_alt.png"),
        new ObjTransform(0.055f, 0.28f, -0.1f, 0, 180, 180, 180),
        false,
        Map.of()
    );

    /**
     * Uses the shared helmet transform, with no groups listed.
     */
    public static final ObjEquipmentDefinition RA_HELMET = new ObjEquipmentDefinition(
        "ra_helmet",
        ObjEquipmentSlot.HELMET,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/ra/ra_helmet.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/ra/ra_helmet.png"),
        new ObjTransform(0.055f, 0.28f, -0.1f, 0, 180, 180, 180),
        false,
        Map.of()
    );

    /**
     * Like NECRO_BOOTS, but the foot groups' third component is -10 rather than the base -12.
     */
    public static final ObjEquipmentDefinition KULL_BOOTS = new ObjEquipmentDefinition(
        "kull_boots",
        ObjEquipmentSlot.BOOTS,
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/armor/kull/kulla.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/armor/kull/kulla_feet.png"),
        new ObjTransform(0.055f, 0, -12, 0, 180, 180, 180),
        false,
        Map.of(
            "leftFootModel", group(ObjBodyPart.LEFT_LEG, new ObjTransform(0.055f, 0, -10, 0, 180, 180, 180)),
            "rightFootModel", group(ObjBodyPart.RIGHT_LEG, new ObjTransform(0.055f, 0, -10, 0, 180, 180, 180))
        )
    );
}
