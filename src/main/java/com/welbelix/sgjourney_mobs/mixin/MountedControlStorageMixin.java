/*
 * Keeps Create's mounted storage manager from taking in blocks whose state MountedControlDevices
 * reports as supported. For such states addBlock is cancelled at its head, so the manager never
 * registers their inventory.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.MountedStorageManager", remap = false)
public abstract class MountedControlStorageMixin {
    @Inject(method = "addBlock", at = @At("HEAD"), cancellable = true)
    private void sgmobs$ownDeviceInventory(Level level, BlockState state, BlockPos global, BlockPos local,
                                           BlockEntity blockEntity, CallbackInfo ci) {
        // Only the block state is checked, and position and block entity are ignored, so a
        // supported state is excluded wherever it sits.
        if (MountedControlDevices.supported(state)) {
            ci.cancel();
        }
    }
}
