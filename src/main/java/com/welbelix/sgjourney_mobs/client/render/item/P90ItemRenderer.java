/*
 * Draws the P90 item from one group of an OBJ mesh. Each call pushes the pose, applies a fixed
 * scale, two rotations and a translation, gets a vertex consumer for a solid entity render type,
 * emits the group's faces, then pops. The render type is built on the first call from an opaque
 * variant of the PNG texture and reused after that. The display context and overlay arguments are
 * never read, so every context gets the same transform.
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

public final class P90ItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation OBJ =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "models/obj/weapons/p90.obj");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "textures/models/weapons/p90.png");

    /**
     * OBJ group name passed to the mesh renderer to choose what gets drawn.
     */
    private static final String GROUP = "gunModel";

    /**
     * Null until the first renderByItem call builds it, then kept for the renderer's lifetime.
     */
    private RenderType renderType;

    public P90ItemRenderer() {
        // Reads the block entity dispatcher and entity models from the client instance, so
        // Minecraft.getInstance() must be ready at construction.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(
            ItemStack stack,
            ItemDisplayContext ctx,
            PoseStack pose,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay
    ) {
        // Built on the first render rather than in the constructor, then reused.
        if (renderType == null) {
            renderType = RenderType.entitySolid(ObjRuntimeTexture.getOpaque(TEXTURE));
        }

        pose.pushPose();

        // Scale the OBJ down to block coordinates.
        pose.scale(0.11F, 0.11F, 0.11F);

        // Rotate 270° (3π/2) around the OBJ's vertical Y axis.
        pose.mulPose(Axis.YP.rotationDegrees(270.0F));

        // Rotate 90° around Z to fix the barrel direction.
        pose.mulPose(Axis.ZP.rotationDegrees(90.0F));

        // Move to better position in player's hand.
        pose.translate(2.0F, 0.0F, -3.0F);

        // Fetched after the pose transforms. The mesh call below gets both this consumer and the
        // pose, with 255 for each of its four colour arguments.
        VertexConsumer vc = buffer.getBuffer(renderType);
        
        // Load and render the OBJ model
        ObjMesh.load(OBJ).renderGroupAsQuads(pose, vc, GROUP, packedLight, 255, 255, 255, 255);

        // Pops the entry pushed above so the caller's pose comes back unchanged.
        pose.popPose();
    }
}
