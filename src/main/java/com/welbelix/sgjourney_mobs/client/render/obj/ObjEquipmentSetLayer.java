/*
 * Builds the render layers that draw an entity's OBJ armor and weapons on a humanoid model. The
 * set-based overload converts the set with ObjEntityEquipment.fromSet and passes the result to the
 * equipment-based overload. That overload adds an ObjEquipmentLayer for each non-null armor slot
 * and an ObjWeaponLayer for each weapon.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Helper to create all armor/weapon layers from an {@link ObjEquipmentSet}.
 */
public class ObjEquipmentSetLayer<T extends LivingEntity> {

    public static <T extends LivingEntity> List<RenderLayer<T, HumanoidModel<T>>> createLayers(
            RenderLayerParent<T, HumanoidModel<T>> parent,
            ObjEquipmentSet set) {
        return createLayers(parent, ObjEntityEquipment.fromSet(set));
    }

    public static <T extends LivingEntity> List<RenderLayer<T, HumanoidModel<T>>> createLayers(
            RenderLayerParent<T, HumanoidModel<T>> parent,
            ObjEntityEquipment equipment) {
        List<RenderLayer<T, HumanoidModel<T>>> layers = new ArrayList<>();

        // Layers are appended in a fixed order: helmet, chestplate, leggings, boots, then weapons
        // in list order. A null slot adds no layer, so the returned list can be shorter than five
        // entries or empty.
        if (equipment.helmet() != null) {
            layers.add(new ObjEquipmentLayer<>(parent, equipment.helmet()));
        }
        if (equipment.chestplate() != null) {
            layers.add(new ObjEquipmentLayer<>(parent, equipment.chestplate()));
        }
        if (equipment.leggings() != null) {
            layers.add(new ObjEquipmentLayer<>(parent, equipment.leggings()));
        }
        if (equipment.boots() != null) {
            layers.add(new ObjEquipmentLayer<>(parent, equipment.boots()));
        }

        for (ObjWeaponDefinition weapon : equipment.weapons()) {
            layers.add(new ObjWeaponLayer<>(parent, weapon));
        }

        return layers;
    }
}
