/*
 * Draws OBJ armour meshes on a client player, one for each worn armour piece that has a registered
 * OBJ definition. render calls renderSlot for the head, chest, legs and feet slots. renderSlot
 * looks up the stack in that slot through ObjPlayerArmorRegistry and skips the slot when no
 * definition is found. Otherwise it hands the full render call to an ObjEquipmentLayer, which is
 * built the first time that definition is seen. The layer is then reused for every player this
 * instance renders.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;

public final class ObjPlayerArmorLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private final RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent;

    /**
     * Holds one ObjEquipmentLayer per definition, not per player or slot. Entries are only ever
     * added here, so it grows by at most one entry per distinct definition.
     */
    private final Map<ObjEquipmentDefinition, ObjEquipmentLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> cache = new HashMap<>();

    /**
     * The parent is kept because each ObjEquipmentLayer is created lazily inside renderSlot and
     * needs it then, not at construction.
     */
    public ObjPlayerArmorLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); this.parent = parent; }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Render the armour slots in a fixed order: head, chest, legs, feet.
        renderSlot(EquipmentSlot.HEAD, pose, buffer, light, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderSlot(EquipmentSlot.CHEST, pose, buffer, light, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderSlot(EquipmentSlot.LEGS, pose, buffer, light, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderSlot(EquipmentSlot.FEET, pose, buffer, light, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    private void renderSlot(EquipmentSlot slot, PoseStack pose, MultiBufferSource buffer, int light,
                            AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick,
                            float ageInTicks, float netHeadYaw, float headPitch) {
        // An empty slot or an item with no registered definition yields null, so that slot draws
        // nothing.
        ObjEquipmentDefinition definition = ObjPlayerArmorRegistry.get(player.getItemBySlot(slot));
        if (definition == null) return;
        // computeIfAbsent builds the layer on first use of a definition; later frames reuse the
        // same instance.
        ObjEquipmentLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer = cache.computeIfAbsent(definition,
                def -> new ObjEquipmentLayer<>(parent, def));
        layer.render(pose, buffer, light, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }
}
