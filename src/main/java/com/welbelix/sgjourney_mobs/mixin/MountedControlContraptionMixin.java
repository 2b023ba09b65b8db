/*
 * Hooks into a Create contraption's save, place-back and removal steps so MountedControlDevices
 * can follow device blocks carried by it. Saving and placing back both call persist with the
 * contraption before the original method runs. Removal is wrapped so beginAssembly runs first and
 * endAssembly runs afterwards. The set returned by beginAssembly is handed straight back to
 * endAssembly.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.Contraption", remap = false)
public abstract class MountedControlContraptionMixin {
    @Inject(method = "writeNBT", at = @At("HEAD"))
    private void sgmobs$saveDevices(HolderLookup.Provider registries, boolean spawnPacket,
                                    CallbackInfoReturnable<CompoundTag> cir) {
        MountedControlDevices.persist(this);
    }

    @Inject(method = "addBlocksToWorld", at = @At("HEAD"))
    private void sgmobs$restoreDevices(Level level, @Coerce Object transform, CallbackInfo ci) {
        MountedControlDevices.persist(this);
    }

    @WrapMethod(method = "removeBlocksFromWorld")
    private void sgmobs$keepDeviceContents(Level level, BlockPos offset, Operation<Void> original) {
        // The set returned here must reach endAssembly through the finally block, so an exception
        // in the original removal cannot leave the assembly state open.
        Set<BlockPos> before = MountedControlDevices.beginAssembly(this, level, offset);
        try {
            original.call(level, offset);
        } finally {
            MountedControlDevices.endAssembly(before);
        }
    }
}
