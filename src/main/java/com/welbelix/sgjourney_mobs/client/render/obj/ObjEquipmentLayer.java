/*
 * Draws one OBJ equipment definition on a humanoid model, anchored to the parent model's parts.
 * Render types are built once in the constructor, and render picks one of three paths. If the
 * definition has materials, each group is drawn per material. If it has no groups, the whole mesh
 * hangs off a single slot anchor. Otherwise each listed group hangs off its own body part. Every
 * path pushes and pops the pose stack around its work, so the parent model's pose is left as it
 * was. The optional ambient fill is a second, slightly enlarged, fully lit and translucent pass
 * over the same geometry.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import com.welbelix.sgjourney_mobs.turret.TurretCrewGrip;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders a single OBJ equipment definition as a {@link RenderLayer}.
 * Handles anchoring to the correct body part, geometry/material rendering,
 * ambient fill, and operator grip integration.
 */
public class ObjEquipmentLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /**
     * Packed light with block and sky light both at 15 (15 << 4 = 0xF0 in each half), used so the
     * ambient pass and LED groups ignore the world's lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    private final ObjEquipmentDefinition definition;
    private final ResourceLocation texture;
    private final RenderType solidRenderType;
    private final RenderType ambientRenderType;
    /**
     * Material name to render type, filled once in the constructor. Materials absent from this map
     * fall back to solidRenderType.
     */
    private final Map<String, RenderType> materialRenderTypes = new HashMap<>();

    public ObjEquipmentLayer(RenderLayerParent<T, M> parent, ObjEquipmentDefinition definition) {
        super(parent);
        this.definition = definition;
        this.texture = ObjRuntimeTexture.getOpaque(definition.texture());
        this.solidRenderType = RenderType.entitySolid(this.texture);
        // Null when ambient fill is off; render checks for null before drawing the second pass.
        this.ambientRenderType = definition.ambientFill() ? RenderType.entityTranslucent(this.texture) : null;

        // Pre-build render types for material definitions
        for (Map.Entry<String, ObjMaterialDefinition> entry : definition.materials().entrySet()) {
            ObjMaterialDefinition mat = entry.getValue();
            RenderType rt = switch (mat.renderMode()) {
                case SOLID -> RenderType.entitySolid(mat.texture());
                case CUTOUT -> RenderType.entityCutoutNoCull(mat.texture());
                case TRANSLUCENT -> RenderType.entityTranslucent(mat.texture());
            };
            this.materialRenderTypes.put(entry.getKey(), rt);
        }
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       T entity, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // The mesh is fetched on every frame rather than stored in a field.
        ObjMesh mesh = ObjMesh.load(definition.obj());

        // The material path returns early, so the held-item turret check below does not apply to
        // definitions with materials.
        if (!definition.materials().isEmpty()) {
            renderMaterialAware(mesh, poseStack, buffer, packedLight);
            return;
        }

        // A held item with no materials is hidden while TurretCrewGrip reports that the entity is
        // operating.
        if (definition.slot() == ObjEquipmentSlot.HELD_ITEM && TurretCrewGrip.operating(entity)) {
            return;
        }

        // With no group map, the whole mesh is drawn as one piece, anchored by the definition's
        // slot instead of a per-group body part.
        if (definition.groupsToRender().isEmpty()) {
            poseStack.pushPose();
            applySlotAnchor(poseStack);
            applyTransform(poseStack, definition.transform());
            VertexConsumer solidConsumer = buffer.getBuffer(this.solidRenderType);
            mesh.renderAllAsQuads(poseStack, solidConsumer, packedLight, 0xFF, 0xFF, 0xFF, 0xFF);
            if (this.ambientRenderType != null) {
                poseStack.pushPose();
                // Growing the copy by 0.1% puts the translucent shell just outside the solid
                // surface, so the two layers of identical faces don't fight for depth.
                poseStack.scale(1.001F, 1.001F, 1.001F);
                VertexConsumer ambientConsumer = buffer.getBuffer(this.ambientRenderType);
                // Alpha 0x37 is 55 of 255, about 22% opacity, so the texture shows as a faint,
                // fully lit glow over the solid pass.
                mesh.renderAllAsQuads(poseStack, ambientConsumer, FULL_BRIGHT, 0xFF, 0xFF, 0xFF, 0x37);
                poseStack.popPose();
            }
            poseStack.popPose();
        } else {
            for (Map.Entry<String, ObjGroupRenderInfo> groupEntry : definition.groupsToRender().entrySet()) {
                String objGroup = groupEntry.getKey();
                ObjGroupRenderInfo info = groupEntry.getValue();
                poseStack.pushPose();
                // Each group gets its own push and pop, so one group's anchor and transform never
                // carry over to the next.
                applyBodyPartAnchor(poseStack, info.bodyPart());
                applyTransform(poseStack, info.transform());
                VertexConsumer solidConsumer = buffer.getBuffer(this.solidRenderType);
                mesh.renderGroupAsQuads(poseStack, solidConsumer, objGroup, packedLight, 0xFF, 0xFF, 0xFF, 0xFF);
                if (this.ambientRenderType != null) {
                    poseStack.pushPose();
                    poseStack.scale(1.001F, 1.001F, 1.001F);
                    VertexConsumer ambientConsumer = buffer.getBuffer(this.ambientRenderType);
                    mesh.renderGroupAsQuads(poseStack, ambientConsumer, objGroup, FULL_BRIGHT, 0xFF, 0xFF, 0xFF, 0x37);
                    poseStack.popPose();
                }
                poseStack.popPose();
            }
        }
    }

    /**
     * Renders the mesh with per-material render types. Each material within each OBJ group
     * gets its own draw with its own render type, falling back to the solid one.
     * Groups whose name contains "led" always receive full brightness.
     */
    private void renderMaterialAware(ObjMesh mesh, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Only groups listed in groupsToRender are drawn here, so a definition with materials but
        // an empty group map renders nothing.
        for (Map.Entry<String, ObjGroupRenderInfo> groupEntry : definition.groupsToRender().entrySet()) {
            String objGroup = groupEntry.getKey();
            ObjGroupRenderInfo info = groupEntry.getValue();
            poseStack.pushPose();
            applyBodyPartAnchor(poseStack, info.bodyPart());
            applyTransform(poseStack, info.transform());

            // Render each material separately
            for (String matName : mesh.getMaterialsForGroup(objGroup)) {
                RenderType rt = this.materialRenderTypes.get(matName);
                if (rt == null) {
                    rt = solidRenderType;
                }
                VertexConsumer consumer = buffer.getBuffer(rt);
                // Any group name containing "led", such as "visor_led", ignores world light and is
                // drawn fully lit.
                int light = objGroup.contains("led") ? FULL_BRIGHT : packedLight;
                mesh.renderGroupMaterialAsQuads(poseStack, consumer, objGroup, matName, light, 0xFF, 0xFF, 0xFF, 0xFF);
            }
            poseStack.popPose();
        }
    }

    private void applySlotAnchor(PoseStack poseStack) {
        M model = getParentModel();
        // Slots not listed fall to the empty default and get no anchor, so the mesh stays in the
        // layer's current pose.
        switch (definition.slot()) {
            case HELMET -> model.head.translateAndRotate(poseStack);
            case CHESTPLATE, LEGGINGS, BOOTS, DECORATION -> model.body.translateAndRotate(poseStack);
            case HELD_ITEM -> model.rightArm.translateAndRotate(poseStack);
            default -> {
            }
        }
    }

    private void applyBodyPartAnchor(PoseStack poseStack, ObjBodyPart bodyPart) {
        M model = getParentModel();
        // Several body parts share one model part: BACK and HIP both follow body, and hands and
        // feet follow their arm or leg. Their differences come only from the per-group transform.
        ModelPart part = switch (bodyPart) {
            case HEAD -> model.head;
            case BODY, BACK, HIP -> model.body;
            case LEFT_ARM, LEFT_HAND -> model.leftArm;
            case RIGHT_ARM, RIGHT_HAND -> model.rightArm;
            case LEFT_LEG, LEFT_FOOT -> model.leftLeg;
            case RIGHT_LEG, RIGHT_FOOT -> model.rightLeg;
        };
        part.translateAndRotate(poseStack);
    }

    /**
     * The steps apply in the order scale, X, Y, Z rotation, then translate. The translation
     * therefore runs in the scaled and rotated frame: with scale 0.5 and x 1, the mesh moves half
     * a block along the rotated X axis.
     */
    private void applyTransform(PoseStack poseStack, ObjTransform transform) {
        poseStack.scale(transform.scale(), transform.scale(), transform.scale());
        poseStack.mulPose(Axis.XP.rotationDegrees(transform.rotX()));
        poseStack.mulPose(Axis.YP.rotationDegrees(transform.rotY()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(transform.rotZ()));
        poseStack.translate(transform.x(), transform.y(), transform.z());
    }
}
