/*
 * Draws a tube's display entity as a specimen floating inside the glass. The render method takes
 * the entity from the block entity and picks a scale that fits its hitbox into a fixed chamber. It
 * then hands the entity to the vanilla entity render dispatcher under a translated and scaled
 * pose. Game time plus partial tick drives a slow yaw sway and a vertical bob. The swayed yaw is
 * also written into a living entity's body and head rotations, so the model turns around the
 * block's FACING direction.
 */
package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.decor.CloningTubeBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.decor.CloningTubeBlock;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.AABB;

/**
 * Renders the tube's display entity as a centered, slowly bobbing and swaying
 * specimen.
 */
public final class CloningTubeRenderer implements BlockEntityRenderer<CloningTubeBlockEntity> {
    public CloningTubeRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(CloningTubeBlockEntity tube, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Nothing is drawn without an entity or a level, and the game time below needs the level.
        Entity entity = tube.getOrCreateDisplayEntity();
        if (entity == null || tube.getLevel() == null) return;

        long gameTime = tube.getLevel().getGameTime();
        float maxBobAmplitude = 0.025F;
        // The 0.25 floor keeps the divisions in the scale formula below finite for tiny or
        // zero-size hitboxes.
        float modelHeight = Math.max(entity.getBbHeight(), 0.25F);
        float modelWidth = Math.max(entity.getBbWidth(), 0.25F);

        // Chamber height minus the bob travel.
        float occupiedHeight = 1.6000001F;
        float visualWidth = modelWidth * 1.2F;
        // Estimate the visual footprint per mob shape so long or tall models
        // fit inside the glass.
        if (entity instanceof Warden) visualWidth = Math.max(visualWidth, modelWidth * 1.65F);
        else if (entity instanceof Zombie) visualWidth = Math.max(visualWidth, modelHeight * 0.65F);
        else visualWidth = Math.max(visualWidth, modelHeight * 0.45F);

        // The tighter of two fits wins: the estimated width into 0.64 blocks, or the height into
        // the chamber. For a Warden 0.9 wide and 2.9 tall, visualWidth = max(1.08, 1.485) = 1.485,
        // which gives 0.64/1.485 ≈ 0.431 against 1.6/2.9 ≈ 0.552, so the scale is 0.431.
        float scale = Math.min(0.64F / visualWidth, occupiedHeight / modelHeight);
        // The 1.05 cap stops small mobs from being blown up much past their normal size.
        scale = Math.min(scale, 1.05F);
        float scaledHeight = modelHeight * scale;
        // Center the specimen vertically within the chamber.
        float y = (2.48F - scaledHeight) * 0.5F;

        Direction facing = tube.getBlockState().getValue(CloningTubeBlock.FACING);
        // The yaw swings ±7 degrees around the facing angle, taking about 251 ticks (2π/0.025) per
        // cycle.
        float yaw = facing.toYRot() + (float) Math.sin(((double) gameTime + partialTick) * 0.025D) * 7.0F;
        // The bob moves ±0.025 blocks with a period of about 84 ticks (2π/0.075).
        float bob = (float) Math.sin(((double) gameTime + partialTick) * 0.075D) * maxBobAmplitude;

        // The modulo keeps the long game time inside int range, so animations driven by tickCount
        // keep advancing.
        entity.tickCount = (int) (gameTime % Integer.MAX_VALUE);
        if (entity instanceof LivingEntity living) {
            // Current and previous rotations are set to the same value, so the renderer's frame
            // interpolation cannot blend toward a stale angle.
            living.yBodyRot = yaw;
            living.yBodyRotO = yaw;
            living.yHeadRot = yaw;
            living.yHeadRotO = yaw;
        }

        poseStack.pushPose();
        // X and z of 0.5 centre the specimen in the block, and the bob is added on top of the
        // centred height.
        poseStack.translate(0.5D, y + bob, 0.5D);
        poseStack.scale(scale, scale, scale);
        // The entity is drawn at the pose origin, so all placement comes from the pose stack. It
        // uses full-bright light instead of the block's packedLight.
        Minecraft.getInstance().getEntityRenderDispatcher()
                .render(entity, 0.0D, 0.0D, 0.0D, yaw, partialTick, poseStack, buffers,
                        LightTexture.FULL_BRIGHT);
        poseStack.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(CloningTubeBlockEntity tube) {
        // Culling therefore relies on the tube's own render bounds below.
        return false;
    }

    @Override
    public AABB getRenderBoundingBox(CloningTubeBlockEntity tube) {
        return tube.getRenderBounds();
    }

    @Override
    public int getViewDistance() { return 64; }
}
