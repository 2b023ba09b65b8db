/*
 * Ticks the mounted control devices once per Create train carriage entity tick, passing the
 * carriage entity itself.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo with a string target lets the mixin name a class that may be missing, so it only applies
 * when Create supplies it.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.trains.entity.CarriageContraptionEntity",
       remap = false)
public abstract class MountedControlCarriageMixin {
    /**
     * Ticks the mounted control devices after the carriage's own tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void sgmobs$tickDevices(CallbackInfo callback) {
        MountedControlDevices.tick((Entity) (Object) this);
    }
}
