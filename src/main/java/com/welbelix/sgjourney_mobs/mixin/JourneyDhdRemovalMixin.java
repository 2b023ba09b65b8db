/*
 * When a DHD block is removed on the server and a different block takes its place, the DHD's block
 * entity is unlinked through JourneyDhdBridge before the original removal runs.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.JourneyDhdBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;
import net.povstalec.sgjourney.common.blocks.dhd.AbstractDHDBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractDHDBlock.class, remap = false)
public abstract class JourneyDhdRemovalMixin {
    /**
     * Runs at the head, so the block entity is still present at pos when it is looked up.
     */
    @Inject(method = "onRemove", at = @At("HEAD"))
    private void sgmobs$remove(BlockState old, Level level, BlockPos pos, BlockState next, boolean moved,
                               CallbackInfo callback) {
        // A change of state within the same block keeps the link; client levels never unlink.
        if (level.isClientSide || old.is(next.getBlock())) return;

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof AbstractDHDEntity<?> dhd) JourneyDhdBridge.unlink(dhd);
    }
}
