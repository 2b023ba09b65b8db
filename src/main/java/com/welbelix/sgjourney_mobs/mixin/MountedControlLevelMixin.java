/*
 * Lets MountedControlDevices stand in for the world at positions it reports as device addresses.
 * Reads of block entity, block state and fluid return its values, and setBlock writes go to its
 * setState. Each of the four hooks runs at the head, asks isAddress for this level and position,
 * and cancels the vanilla method with the device's answer only when that passes. Other positions
 * fall through untouched. Reads and writes share the same isAddress check, so a device position
 * answers the same way to both.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class MountedControlLevelMixin {
    @Inject(method = "getBlockEntity", at = @At("HEAD"), cancellable = true)
    private void sgmobs$device(BlockPos pos, CallbackInfoReturnable<BlockEntity> cir) {
        Level level = (Level) (Object) this;
        if (MountedControlDevices.isAddress(level, pos)) {
            cir.setReturnValue(MountedControlDevices.blockEntity(level, pos));
        }
    }

    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void sgmobs$state(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        Level level = (Level) (Object) this;
        if (MountedControlDevices.isAddress(level, pos)) {
            cir.setReturnValue(MountedControlDevices.blockState(level, pos));
        }
    }

    @Inject(method = "getFluidState", at = @At("HEAD"), cancellable = true)
    private void sgmobs$fluid(BlockPos pos, CallbackInfoReturnable<FluidState> cir) {
        Level level = (Level) (Object) this;
        if (MountedControlDevices.isAddress(level, pos)) {
            // The fluid is taken from the device's block state, so a waterlogged device state
            // reports its water here.
            cir.setReturnValue(MountedControlDevices.blockState(level, pos).getFluidState());
        }
    }

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"), cancellable = true)
    private void sgmobs$stateChange(BlockPos pos, BlockState state, int flags, int recursionLeft,
                                    CallbackInfoReturnable<Boolean> cir) {
        Level level = (Level) (Object) this;
        if (MountedControlDevices.isAddress(level, pos)) {
            // The boolean from setState becomes setBlock's own result, which callers receive as
            // the outcome of the write.
            cir.setReturnValue(MountedControlDevices.setState(level, pos, state));
        }
    }
}
