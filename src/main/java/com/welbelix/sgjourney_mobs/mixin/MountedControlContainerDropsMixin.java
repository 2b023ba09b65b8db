/*
 * Cancels vanilla container item drops at any position where MountedControlDevices reports an
 * assembly in progress. Both drop entry points of Containers are checked at their head, and the
 * call is skipped when the check passes.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Containers.class)
public abstract class MountedControlContainerDropsMixin {
    @Inject(method = "dropContents(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/Container;)V",
            at = @At("HEAD"), cancellable = true)
    private static void sgmobs$keepContents(Level level, BlockPos pos, Container inventory, CallbackInfo ci) {
        if (MountedControlDevices.assembling(pos)) {
            ci.cancel();
        }
    }

    @Inject(method = "dropItemStack", at = @At("HEAD"), cancellable = true)
    private static void sgmobs$keepDeviceStack(Level level, double x, double y, double z, ItemStack stack,
                                               CallbackInfo ci) {
        // Item drops carry only coordinates, so they are rounded down to the containing block: a
        // stack dropped at x=10.7, y=64.2, z=-3.5 is checked against block (10, 64, -4).
        if (MountedControlDevices.assembling(BlockPos.containing(x, y, z))) {
            ci.cancel();
        }
    }
}
