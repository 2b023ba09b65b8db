/*
 * Draws one OBJ weapon definition in a humanoid model's hand. Render skips everything while
 * TurretCrewGrip reports that the entity is operating. Otherwise it anchors to the left or right
 * arm, applies a fixed offset for the hold style, then applies the definition's own transform.
 * Only the mesh group named by the definition is drawn. An optional translucent, fully lit ambient
 * pass goes over it, as in ObjEquipmentLayer.
 */
package com.welbelix.sgjourney_mobs.client.render.obj;

import com.welbelix.sgjourney_mobs.turret.TurretCrewGrip;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders a single OBJ weapon definition as a {@link RenderLayer} attached to
 * an entity renderer. Applies hold-style offsets based on weapon type, supports
 * ambient fill, and hides the weapon while the entity is operating a turret.
 */
public class ObjWeaponLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    private static final int FULL_BRIGHT = 0x00F000F0;
    private final ObjWeaponDefinition definition;
    private final RenderType solidRenderType;
    private final RenderType ambientRenderType;

    public ObjWeaponLayer(RenderLayerParent<T, M> parent, ObjWeaponDefinition definition) {
        super(parent);
        this.definition = definition;
        ResourceLocation texture = ObjRuntimeTexture.getOpaque(definition.texture());
        // The main pass uses cutout without back-face culling, not the solid type the equipment
        // layer uses.
        this.solidRenderType = RenderType.entityCutoutNoCull(texture);
        this.ambientRenderType = definition.ambientFill() ? RenderType.entityTranslucent(texture) : null;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       T entity, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // This check comes before the mesh load and pose push, so a hidden weapon costs nothing
        // and leaves the pose stack untouched.
        if (TurretCrewGrip.operating(entity)) {
            return;
        }
        ObjMesh mesh = ObjMesh.load(definition.obj());
        poseStack.pushPose();
        // The order matters: arm anchor, then hold-style offset, then definition transform. Each
        // later step works in the frame the earlier ones set up.
        applyWeaponAnchor(poseStack);
        // Apply hold-style positioning depending on weapon type
        applyHoldStyle(poseStack, definition.holdStyle());
        applyTransform(poseStack, definition.transform());
        VertexConsumer solidConsumer = buffer.getBuffer(this.solidRenderType);
        // Only the single group named by the definition is drawn, so other groups in the same OBJ
        // file stay hidden.
        mesh.renderGroupAsQuads(poseStack, solidConsumer, definition.groupName(),
                packedLight, 0xFF, 0xFF, 0xFF, 0xFF);
        if (this.ambientRenderType != null) {
            poseStack.pushPose();
            // The 0.1% enlargement keeps the translucent shell just outside the solid faces to
            // avoid depth fighting. The 0x37 alpha makes it about 22% opaque.
            poseStack.scale(1.001F, 1.001F, 1.001F);
            VertexConsumer ambientConsumer = buffer.getBuffer(this.ambientRenderType);
            mesh.renderGroupAsQuads(poseStack, ambientConsumer, definition.groupName(),
                    FULL_BRIGHT, 0xFF, 0xFF, 0xFF, 0x37);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    private void applyWeaponAnchor(PoseStack poseStack) {
        M model = getParentModel();
        if (definition.hand() == ObjWeaponHand.LEFT) {
            model.leftArm.translateAndRotate(poseStack);
        } else {
            model.rightArm.translateAndRotate(poseStack);
        }
    }

    /**
     * Applies hold-style-specific offsets and rotations.
     */
    private void applyHoldStyle(PoseStack poseStack, ObjWeaponHoldStyle holdStyle) {
        switch (holdStyle) {
            case PISTOL -> {
                // Offsets are in blocks, with 0.0625 being one model pixel (1/16). This moves the
                // weapon one pixel sideways, ten pixels (0.625) down the arm and four pixels
                // (0.25) forward, then turns it 90 degrees about Y. RIFLE uses exactly the same
                // values.
                poseStack.translate(-0.0625F, 0.625F, -0.25F);
                poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
            }
            case RIFLE -> {
                poseStack.translate(-0.0625F, 0.625F, -0.25F);
                poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
            }
            case STAFF -> {
                // STAFF sits closer to the arm on Z and is turned about Z instead of Y, so its
                // length runs a different way from the gun styles.
                poseStack.translate(-0.0625F, 0.625F, -0.1F);
                poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F));
            }
            case HAND_DEVICE -> {
                poseStack.translate(-0.0625F, 0.625F, -0.05F);
            }
            // HAND_DEVICE and GENERIC only shift the weapon, with no rotation; they differ only in
            // their Z offset.
            case GENERIC -> {
                poseStack.translate(-0.0625F, 0.625F, 0.0F);
            }
            default -> {
            }
        }
    }

    /**
     * The scale is applied first, so the later x, y and z translation is measured in scaled and
     * rotated units. With scale 2 and y 0.5, the weapon moves one block along the rotated Y axis.
     */
    private void applyTransform(PoseStack poseStack, ObjWeaponTransform transform) {
        poseStack.scale(transform.scale(), transform.scale(), transform.scale());
        poseStack.mulPose(Axis.XP.rotationDegrees(transform.rotX()));
        poseStack.mulPose(Axis.YP.rotationDegrees(transform.rotY()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(transform.rotZ()));
        poseStack.translate(transform.x(), transform.y(), transform.z());
    }
}
