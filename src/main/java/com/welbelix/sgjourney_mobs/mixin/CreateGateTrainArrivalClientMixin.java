/*
 * Skips a Create carriage contraption entity's tick by cancelling tickContraption at its start
 * whenever ClientTrainTransit reports the entity as held. Other entities tick normally.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.ClientTrainTransit;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.trains.entity.CarriageContraptionEntity", remap = false)
public abstract class CreateGateTrainArrivalClientMixin {
    @Inject(method = "tickContraption", at = @At("HEAD"), cancellable = true)
    private void sgmobs$holdArrival(CallbackInfo ci) {
        if (ClientTrainTransit.heldBody((Entity) (Object) this)) ci.cancel();
    }
}
