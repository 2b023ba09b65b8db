/*
 * A render layer that reads the entity's equipment on every frame and hands each armour piece and
 * weapon to a sub-layer for that definition. Sub-layers are created on first use and cached in two
 * maps keyed by the definition record. Pieces render in a fixed order: helmet, chestplate,
 * leggings, boots, then the weapons in list order. Every render argument is passed through to the
 * sub-layers unchanged.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public class ObjDynamicEquipmentLayer<T extends LivingEntity & IObjEquipmentUser, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /**
     * Kept so that sub-layers created later get the same parent as this layer.
     */
    private final RenderLayerParent<T, M> parent;

    /**
     * Records compare by their component values, so equal definitions share one sub-layer. Entries
     * are added on first use and never removed here.
     */
    private final Map<ObjEquipmentDefinition, ObjEquipmentLayer<T, M>> equipmentLayerCache = new HashMap<>();
    private final Map<ObjWeaponDefinition, ObjWeaponLayer<T, M>> weaponLayerCache = new HashMap<>();

    public ObjDynamicEquipmentLayer(RenderLayerParent<T, M> parent) {
        super(parent);
        this.parent = parent;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       T entity, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Entity musi implementować IObjEquipmentUser żeby móc używać tego layera
        ObjEntityEquipment equipment = entity.getObjEquipment();
        // An entity with no equipment gets nothing from this layer.
        if (equipment == null) {
            return;
        }

        // Renderuj pojedyncze części zbroi
        renderEquipmentPiece(equipment.helmet(), poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
        renderEquipmentPiece(equipment.chestplate(), poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
        renderEquipmentPiece(equipment.leggings(), poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
        renderEquipmentPiece(equipment.boots(), poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);

        // Renderuj poszczególne bronie z equipment.weapons()
        for (ObjWeaponDefinition weapon : equipment.weapons()) {
            // Built once for each distinct weapon definition, then reused on every later frame.
            ObjWeaponLayer<T, M> layer = weaponLayerCache.computeIfAbsent(weapon,
                    w -> new ObjWeaponLayer<>(parent, w));
            layer.render(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
        }
    }

    /**
     * Skips a null slot. Otherwise it creates or reuses the cached ObjEquipmentLayer for the piece
     * and renders it.
     */
    private void renderEquipmentPiece(ObjEquipmentDefinition piece,
                                      PoseStack poseStack,
                                      MultiBufferSource buffer,
                                      int packedLight,
                                      T entity,
                                      float limbSwing,
                                      float limbSwingAmount,
                                      float partialTicks,
                                      float ageInTicks,
                                      float netHeadYaw,
                                      float headPitch) {
        // Null means the set had no piece for this slot, as left by ObjEntityEquipment.fromSet.
        if (piece == null) {
            return;
        }

        ObjEquipmentLayer<T, M> layer = equipmentLayerCache.computeIfAbsent(piece,
                p -> new ObjEquipmentLayer<>(parent, p));

        layer.render(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
    }
}
