/*
 * Draws OBJ armor models on armor stands. For each of the four worn slots, render looks up the
 * stand's stack in ObjPlayerArmorRegistry. When a definition is found, it hands drawing to an
 * ObjEquipmentLayer for that definition. Those layers are built on first use and kept in a map, so
 * each distinct definition gets one layer that is reused across frames and across stands.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;

public final class ObjArmorStandLayer extends RenderLayer<ArmorStand, ArmorStandArmorModel> {
    private static final EquipmentSlot[] SLOTS = new EquipmentSlot[]{
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };
    private final RenderLayerParent<ArmorStand, ArmorStandArmorModel> parent;
    /**
     * Keyed by definition, so stands wearing the same definition share one layer. Nothing here
     * removes entries, so the map grows with the number of distinct definitions seen.
     */
    private final Map<ObjEquipmentDefinition, ObjEquipmentLayer<ArmorStand, ArmorStandArmorModel>> cache = new HashMap<>();

    public ObjArmorStandLayer(RenderLayerParent<ArmorStand, ArmorStandArmorModel> parent) {
        super(parent);
        this.parent = parent;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       ArmorStand stand, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        for (EquipmentSlot slot : SLOTS) {
            ObjEquipmentDefinition definition = ObjPlayerArmorRegistry.get(stand.getItemBySlot(slot));
            // A null result means the item has no OBJ definition, and that slot draws nothing.
            if (definition == null) {
                continue;
            }
            cache.computeIfAbsent(definition, key -> new ObjEquipmentLayer<>(this.parent, key))
                    .render(poseStack, buffer, packedLight, stand, limbSwing, limbSwingAmount,
                            partialTicks, ageInTicks, netHeadYaw, headPitch);
        }
    }
}
