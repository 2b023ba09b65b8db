package com.welbelix.sgjourney_mobs.client.render;

import com.welbelix.sgjourney_mobs.block_entities.rack.GoauldStaffRackBlockEntity;
import com.welbelix.sgjourney_mobs.blocks.rack.GoauldStaffRackBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Stands the racked staffs upright across the rack's two-block width, in slot order from the
 * lower corner block toward its right side, the same order slotFromHit maps hits to.
 */
public class GoauldStaffRackRenderer implements BlockEntityRenderer<GoauldStaffRackBlockEntity>
{
    /**
     * Scale that makes a flat item sprite about two blocks tall once stood on end.
     */
    private static final float STAFF_SCALE = 1.9F;

    private final ItemRenderer itemRenderer;

    public GoauldStaffRackRenderer(BlockEntityRendererProvider.Context context)
    {
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(GoauldStaffRackBlockEntity rack, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay)
    {
        BlockState state = rack.getBlockState();
        if(!state.hasProperty(GoauldStaffRackBlock.FACING))
        {
            return;
        }
        Direction facing = state.getValue(GoauldStaffRackBlock.FACING);

        for(int slot = 0; slot < GoauldStaffRackBlockEntity.SLOT_COUNT; slot++)
        {
            ItemStack staff = rack.getStaff(slot);
            if(staff.isEmpty())
            {
                continue;
            }

            // Slot centres sit at -0.25, 0.25, 0.75 and 1.25 from this block's centre along the
            // right side: four equal bands across -0.5..1.5.
            float along = -0.5F + (slot + 0.5F) * 0.5F;

            poseStack.pushPose();
            poseStack.translate(0.5F, 0.0F, 0.5F);
            // Local +x is the rack's right side and local -z its front.
            poseStack.mulPose(Axis.YP.rotationDegrees(switch(facing)
            {
                case SOUTH -> 180.0F;
                case WEST -> 90.0F;
                case EAST -> -90.0F;
                default -> 0.0F;
            }));
            // Halfway up the two-block rack, just in front of its back board.
            poseStack.translate(along, 1.0F, -0.12F);
            // Item sprites run corner to corner, so a 45 degree turn stands the staff on end.
            poseStack.mulPose(Axis.ZP.rotationDegrees(45.0F));
            poseStack.scale(STAFF_SCALE, STAFF_SCALE, STAFF_SCALE);
            // The slot number is the model seed, so each slot keeps a stable variant.
            itemRenderer.renderStatic(staff, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, buffer,
                    rack.getLevel(), slot);
            poseStack.popPose();
        }
    }

    @Override
    public AABB getRenderBoundingBox(GoauldStaffRackBlockEntity rack)
    {
        BlockPos pos = rack.getBlockPos();
        // The staffs span this block, its right neighbour and the two above them.
        return new AABB(pos).inflate(1.0D, 0.0D, 1.0D).expandTowards(0.0D, 1.0D, 0.0D);
    }
}
