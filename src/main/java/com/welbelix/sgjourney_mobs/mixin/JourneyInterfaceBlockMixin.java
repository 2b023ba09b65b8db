/*
 * Replaces the comparator signal of interface blocks whose entity is attached to a gate with a
 * value from JourneyInterfaces. The value is computed from that gate and the block's MODE
 * property.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.GateBlockEntity;
import com.welbelix.wayfarer.JourneyInterfaces;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.blocks.tech_interface.AbstractInterfaceBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractInterfaceBlock.class, remap = false)
public abstract class JourneyInterfaceBlockMixin {
    /**
     * Cancels only when an attached gate is found; otherwise the original comparator calculation
     * runs.
     */
    @Inject(method = "getAnalogOutputSignal", at = @At("HEAD"), cancellable = true)
    private void sgmobs$comparator(BlockState state, Level level, BlockPos pos,
                                   CallbackInfoReturnable<Integer> callback) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof AbstractInterfaceEntity device)) return;

        GateBlockEntity gate = JourneyInterfaces.attached(device);
        // Passes the block's MODE property, so the interface mode decides which gate value the
        // signal reflects.
        if (gate != null)
            callback.setReturnValue(JourneyInterfaces.comparator(gate, state.getValue(AbstractInterfaceBlock.MODE)));
    }
}
