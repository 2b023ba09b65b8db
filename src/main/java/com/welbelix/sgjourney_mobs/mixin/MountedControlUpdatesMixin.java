/*
 * Stops server-side block update sends and neighbour notifications at positions where
 * MountedControlDevices.changed returns true. All three hooks share that one check and cancel the
 * vanilla method at its head when it passes.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class MountedControlUpdatesMixin {
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"), cancellable = true)
    private void sgmobs$updateDevice(BlockPos pos, BlockState old, BlockState next, int flags, CallbackInfo ci) {
        // The result of changed decides whether vanilla's update goes ahead, so any position it
        // answers false for behaves as normal.
        if (MountedControlDevices.changed((ServerLevel) (Object) this, pos)) {
            ci.cancel();
        }
    }

    @Inject(method = "updateNeighborsAt", at = @At("HEAD"), cancellable = true)
    private void sgmobs$deviceNeighbors(BlockPos pos, Block block, CallbackInfo ci) {
        if (MountedControlDevices.changed((ServerLevel) (Object) this, pos)) {
            ci.cancel();
        }
    }

    /**
     * The facing variant's extra direction argument is not used here; only the position decides.
     */
    @Inject(method = "updateNeighborsAtExceptFromFacing", at = @At("HEAD"), cancellable = true)
    private void sgmobs$deviceSideNeighbors(BlockPos pos, Block block, Direction face, CallbackInfo ci) {
        if (MountedControlDevices.changed((ServerLevel) (Object) this, pos)) {
            ci.cancel();
        }
    }
}
