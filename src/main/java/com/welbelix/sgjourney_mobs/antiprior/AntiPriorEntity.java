/*
 * Block entity whose only job is to keep AntiPriorField's position index in step with the world:
 * it adds its position when loaded and drops it when removed or when its chunk unloads.
 */
package com.welbelix.sgjourney_mobs.antiprior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class AntiPriorEntity extends BlockEntity {
    public AntiPriorEntity(BlockPos pos, BlockState state) {
        super(AntiPriorRegistration.ENTITY.get(), pos, state);
    }

    @Override public void onLoad() { super.onLoad(); AntiPriorField.loaded(this); }
    @Override public void setRemoved() { AntiPriorField.unloaded(this); super.setRemoved(); }
    @Override public void onChunkUnloaded() { AntiPriorField.unloaded(this); super.onChunkUnloaded(); }
}
