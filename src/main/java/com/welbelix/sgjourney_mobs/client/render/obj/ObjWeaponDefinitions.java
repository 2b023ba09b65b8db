/*
 * Fixed definitions for the Zat and the P90. Each names an OBJ mesh, a texture, the mesh group
 * "gunModel", the right hand and a hold style. The two differ in hold style (PISTOL vs RIFLE) and
 * in a -15 degree X rotation on the P90. Scale, offset, and the Y and Z rotations are the same for
 * both.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import net.minecraft.resources.ResourceLocation;

/**
 * Weapon models rendered by {@link ObjWeaponLayer}.
 */
public class ObjWeaponDefinitions {
    private static final String MODID = "sgjourney_mobs";

    /**
     * In ObjWeaponTransform order the values are: scale 0.11, offset (2, 0, -3), and rotations X
     * 0, Y 270, Z 90. The final false fills ambientFill.
     */
    public static final ObjWeaponDefinition ZAT = new ObjWeaponDefinition(
        "zat",
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/weapons/zat_optimized.obj"),
        ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/weapons/zat.png"),
        "gunModel",
        ObjWeaponHand.RIGHT,
        ObjWeaponHoldStyle.PISTOL,
        new ObjWeaponTransform(0.11f, 2f, 0f, -3f, 0f, 270f, 90f),
        false);

    /**
     * The transform matches ZAT except for rotX of -15.
     */
    public static final ObjWeaponDefinition P90 = new ObjWeaponDefinition(
        "p90",
        ResourceLocation.fromNamespaceAndPath(MODID, "models/obj/weapons/p90.obj"),
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/models/weapons/p90.png"),
            "gunModel",
        ObjWeaponHand.RIGHT,
        ObjWeaponHoldStyle.RIFLE,
            new ObjWeaponTransform(0.11f, 2f, 0f, -3f, -15f, 270f, 90f),
        false);

    private ObjWeaponDefinitions() {
    }
}
