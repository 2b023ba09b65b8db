/*
 * Renders the Zat item from one group of an optimized OBJ mesh, in the same steps as the P90
 * renderer but split into helpers. ensureResourcesLoaded builds the solid render type once.
 * renderByItem then wraps applyObjLocalTransform and the mesh call in push and pop so the caller's
 * pose is left as it was. The display context and overlay are not read.
 */
package com.welbelix.sgjourney_mobs.client.render.item;

import com.welbelix.sgjourney_mobs.client.render.obj.ObjMesh;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjRuntimeTexture;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Custom item renderer for the Zat weapon.
 * Uses OBJ model rendering with a local transform:
 * - Scale: 0.11
 * - Rotate: +270° on Y
 * - Rotate: 90° on Z (barrel direction)
 * - Translate: x+2 (to the side), y=0, z-3 (hand position adjustment)
 */
public final class ZatItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation OBJ =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "models/obj/weapons/zat_optimized.obj");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/models/weapons/zat.png");

    private static final String GROUP = "gunModel";

    /**
     * Null until ensureResourcesLoaded runs at the start of the first render.
     */
    private RenderType solidRenderType;

    public ZatItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        // Must run before getBuffer below, or solidRenderType would still be null on the first
        // frame.
        ensureResourcesLoaded();

        poseStack.pushPose();

        applyObjLocalTransform(poseStack);

        VertexConsumer vc = buffer.getBuffer(solidRenderType);
        ObjMesh.load(OBJ).renderGroupAsQuads(poseStack, vc, GROUP, packedLight, 255, 255, 255, 255);

        poseStack.popPose();
    }

    /**
     * Wraps the texture in ObjRuntimeTexture.getOpaque before building the entitySolid type. The
     * null check turns every later call into a no-op.
     */
    private void ensureResourcesLoaded() {
        if (solidRenderType == null) {
            ResourceLocation opaqueTexture = ObjRuntimeTexture.getOpaque(TEXTURE);
            solidRenderType = RenderType.entitySolid(opaqueTexture);
        }
    }

    /**
     * The order matters. Scale comes first, so the later translate works in scaled and rotated
     * units. x+2 and z-3 become 2 × 0.11 = 0.22 and 3 × 0.11 = 0.33 blocks along whichever axes
     * the two rotations map them to.
     */
    private static void applyObjLocalTransform(PoseStack poseStack) {
        poseStack.scale(0.11F, 0.11F, 0.11F);
        poseStack.mulPose(Axis.YP.rotationDegrees(270.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F));
        poseStack.translate(2.0F, 0.0F, -3.0F);
    }
}
