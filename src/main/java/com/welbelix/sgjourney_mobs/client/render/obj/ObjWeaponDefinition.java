package com.welbelix.sgjourney_mobs.client.render.obj;

import net.minecraft.resources.ResourceLocation;

/**
 * Small data object that tells {@link ObjWeaponLayer} how to hold a gun:
 * model path, texture, mesh group, hand, hold pose and calibration values.
 */
public record ObjWeaponDefinition(
        String id,
        ResourceLocation obj,
        ResourceLocation texture,
        String groupName,
        ObjWeaponHand hand,
        ObjWeaponHoldStyle holdStyle,
        ObjWeaponTransform transform,
        boolean ambientFill) {
}
