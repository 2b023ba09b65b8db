/*
 * Draws the Vanir chestplate's OBJ arm group over the first-person arm when the player wears that
 * chestplate. render puts the player model into a neutral, unswung arm pose, picks the right_arm
 * or left_arm group from the chestplate definition, moves the pose stack onto the matching model
 * arm, applies the group's own transform, and emits one batch of quads per material of that group.
 * Material render types are built into a shared static map the first time render gets that far,
 * and reused on later calls. render returns true only when the group was drawn.
 */
package com.welbelix.sgjourney_mobs.client.armor;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjEquipmentDefinition;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjGroupRenderInfo;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjMaterialDefinition;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjMesh;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjTransform;
import com.welbelix.sgjourney_mobs.client.render.obj.VanirObjEquipmentDefinitions;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;

public final class VanirFirstPersonArmRenderer {
    /**
     * Packed light with block and sky light both at their maximum of 15 (0xF0 in each half), so
     * geometry drawn with it does not take the world's lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Maps a material name to its render type, shared by every call and every player; it is filled
     * only while it is empty.
     */
    private static final Map<String, RenderType> MATERIAL_RENDER_TYPES = new HashMap<>();

    private VanirFirstPersonArmRenderer() {
    }

    /**
     * True only when the chest slot holds the Vanir chestplate item; render uses this as its first
     * gate.
     */
    public static boolean isWearingVanirChest(AbstractClientPlayer player) {
        return player.getItemBySlot(EquipmentSlot.CHEST).is(ModItems.VANIR_CHESTPLATE.get());
    }

    public static boolean render(AbstractClientPlayer player,
                                 HumanoidArm arm,
                                 PoseStack poseStack,
                                 MultiBufferSource bufferSource,
                                 int packedLight) {
        // Returning false with nothing drawn tells the caller the arm was left alone.
        if (!isWearingVanirChest(player)) {
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        PlayerRenderer playerRenderer = (PlayerRenderer) (Object) minecraft.getEntityRenderDispatcher().getRenderer(player);
        var model = playerRenderer.getModel();
        // Forces every part visible and clears the arm pose, swing, crouch and swim state, so
        // setupAnim below places the arm as if the player were idle.
        model.setAllVisible(true);
        if (arm == HumanoidArm.RIGHT) {
            model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        } else {
            model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        }
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        // All motion arguments are zero (no limb swing, no age, no head turn), so the arm parts
        // end up in the rest rotation that the OBJ group is then attached to.
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

        ObjEquipmentDefinition definition = VanirObjEquipmentDefinitions.CHESTPLATE;
        String groupName = arm == HumanoidArm.RIGHT ? "right_arm" : "left_arm";
        ObjGroupRenderInfo group = definition.groupsToRender().get(groupName);
        // A definition with no group under this arm's name draws nothing and reports false.
        if (group == null) {
            return false;
        }

        ObjMesh mesh = ObjMesh.load(definition.obj());
        // Built once, by the first call that reaches this point, and kept for all later calls.
        if (MATERIAL_RENDER_TYPES.isEmpty()) {
            buildMaterialRenderTypes(definition);
        }

        // Push and pop keep the arm and group transforms local to this draw, so the caller's pose
        // stack is unchanged afterwards.
        poseStack.pushPose();
        if (arm == HumanoidArm.RIGHT) {
            model.rightArm.translateAndRotate(poseStack);
        } else {
            model.leftArm.translateAndRotate(poseStack);
        }
        // Applied after the arm's own transform, so the group offset is measured from the arm's
        // pivot and turns with the arm.
        applyTransform(poseStack, group.transform());

        for (String materialName : mesh.getMaterialsForGroup(groupName)) {
            RenderType renderType = MATERIAL_RENDER_TYPES.get(materialName);
            if (renderType == null) {
                // A material with no entry in the map falls back to solid rendering with the
                // definition's main texture.
                renderType = RenderType.entitySolid(definition.texture());
            }
            VertexConsumer vertexConsumer = bufferSource.getBuffer(renderType);
            int light = groupName.contains("led") ? FULL_BRIGHT : packedLight;
            mesh.renderGroupMaterialAsQuads(poseStack, vertexConsumer, groupName, materialName, light, 255, 255, 255, 255);
        }

        poseStack.popPose();
        return true;
    }

    /**
     * Clears first so no entries from an earlier build remain; the switch maps each render mode to
     * one render type built on that material's texture.
     */
    private static void buildMaterialRenderTypes(ObjEquipmentDefinition definition) {
        MATERIAL_RENDER_TYPES.clear();
        for (Map.Entry<String, ObjMaterialDefinition> entry : definition.materials().entrySet()) {
            ObjMaterialDefinition material = entry.getValue();
            RenderType renderType = switch (material.renderMode()) {
                case SOLID -> RenderType.entitySolid(material.texture());
                case CUTOUT -> RenderType.entityCutoutNoCull(material.texture());
                case TRANSLUCENT -> RenderType.entityTranslucent(material.texture());
            };
            MATERIAL_RENDER_TYPES.put(entry.getKey(), renderType);
        }
    }

    /**
     * Pose stack operations compose onto the current matrix, so the translation is taken in the
     * already scaled and rotated frame: with scale 0.5 and x = 1 the group moves half a unit along
     * the rotated x axis.
     */
    private static void applyTransform(PoseStack poseStack, ObjTransform transform) {
        poseStack.scale(transform.scale(), transform.scale(), transform.scale());
        poseStack.mulPose(Axis.XP.rotationDegrees(transform.rotX()));
        poseStack.mulPose(Axis.YP.rotationDegrees(transform.rotY()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(transform.rotZ()));
        poseStack.translate(transform.x(), transform.y(), transform.z());
    }
}
