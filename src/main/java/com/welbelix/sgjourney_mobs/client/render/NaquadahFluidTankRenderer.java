package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.fluid.NaquadahFluidTankBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Draws the stored fluid inside the tank as a tinted column whose height follows the fill level,
 * from the client copy of the tank that its update tag keeps current.
 */
public class NaquadahFluidTankRenderer implements BlockEntityRenderer<NaquadahFluidTankBlockEntity> {
    private static final float MIN_XZ = 0.13F;
    private static final float MAX_XZ = 0.87F;
    private static final float BOTTOM = 0.07F;
    private static final float MAX_HEIGHT = 0.86F;

    public NaquadahFluidTankRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(NaquadahFluidTankBlockEntity tank, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        FluidStack fluid = tank.getFluidStack();
        int capacity = tank.getCapacity();
        if (fluid.isEmpty() || capacity <= 0) {
            return;
        }

        // Long math keeps the ratio exact on the largest tanks; overfilled tanks are clamped.
        // For example, 16,000 of 64,000 mB gives a column 0.215 tall.
        float fraction = (float) Math.min(1.0D, (double) tank.getFluidAmount() / capacity);
        // Any fluid at all shows at least a thin film.
        float height = Math.max(0.01F, MAX_HEIGHT * fraction);

        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
        ResourceLocation still = extensions.getStillTexture(fluid);
        if (still == null) {
            return;
        }
        int tint = extensions.getTintColor(fluid);
        int red = tint >>> 16 & 0xFF;
        int green = tint >>> 8 & 0xFF;
        int blue = tint & 0xFF;
        // A fully transparent tint is treated as opaque so the fluid never vanishes.
        int alpha = tint >>> 24 == 0 ? 0xFF : tint >>> 24 & 0xFF;

        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucent(directTexture(still)));
        PoseStack.Pose pose = poseStack.last();
        float top = BOTTOM + height;
        // Four sides and the surface; the bottom rests on the tank floor and is never seen.
        quad(vertices, pose, MIN_XZ, BOTTOM, MIN_XZ, MAX_XZ, BOTTOM, MIN_XZ, MAX_XZ, top, MIN_XZ, MIN_XZ, top, MIN_XZ,
                0, 0, -1, height, packedLight, red, green, blue, alpha);
        quad(vertices, pose, MAX_XZ, BOTTOM, MAX_XZ, MIN_XZ, BOTTOM, MAX_XZ, MIN_XZ, top, MAX_XZ, MAX_XZ, top, MAX_XZ,
                0, 0, 1, height, packedLight, red, green, blue, alpha);
        quad(vertices, pose, MIN_XZ, BOTTOM, MAX_XZ, MIN_XZ, BOTTOM, MIN_XZ, MIN_XZ, top, MIN_XZ, MIN_XZ, top, MAX_XZ,
                -1, 0, 0, height, packedLight, red, green, blue, alpha);
        quad(vertices, pose, MAX_XZ, BOTTOM, MIN_XZ, MAX_XZ, BOTTOM, MAX_XZ, MAX_XZ, top, MAX_XZ, MAX_XZ, top, MIN_XZ,
                1, 0, 0, height, packedLight, red, green, blue, alpha);
        quad(vertices, pose, MIN_XZ, top, MIN_XZ, MAX_XZ, top, MIN_XZ, MAX_XZ, top, MAX_XZ, MIN_XZ, top, MAX_XZ,
                0, 1, 0, MAX_XZ - MIN_XZ, packedLight, red, green, blue, alpha);
    }

    /**
     * Turns a sprite id such as "block/x_still" into "textures/block/x_still.png", as the tank
     * screen does, so it can be bound as a plain texture.
     */
    private static ResourceLocation directTexture(ResourceLocation still) {
        String path = still.getPath();
        if (!path.startsWith("textures/")) {
            path = "textures/" + path;
        }
        if (!path.endsWith(".png")) {
            path = path + ".png";
        }
        return ResourceLocation.fromNamespaceAndPath(still.getNamespace(), path);
    }

    /**
     * v runs over the face's height in blocks, so a low column shows only the bottom strip of the
     * texture instead of squashing all of it.
     */
    private static void quad(VertexConsumer vertices, PoseStack.Pose pose, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float x4, float y4, float z4, float nx, float ny, float nz, float vSpan,
                             int packedLight, int r, int g, int b, int alpha) {
        float v0 = 1.0F - Math.min(1.0F, vSpan);
        vertex(vertices, pose, x1, y1, z1, 0, 1, nx, ny, nz, packedLight, r, g, b, alpha);
        vertex(vertices, pose, x2, y2, z2, 1, 1, nx, ny, nz, packedLight, r, g, b, alpha);
        vertex(vertices, pose, x3, y3, z3, 1, v0, nx, ny, nz, packedLight, r, g, b, alpha);
        vertex(vertices, pose, x4, y4, z4, 0, v0, nx, ny, nz, packedLight, r, g, b, alpha);
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, float x, float y, float z, float u, float v,
                               float nx, float ny, float nz, int packedLight, int r, int g, int b, int alpha) {
        vertices.addVertex(pose, x, y, z).setColor(r, g, b, alpha).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight).setNormal(pose, nx, ny, nz);
    }
}
