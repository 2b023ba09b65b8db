package com.welbelix.sgjourney_mobs.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.welbelix.wayfarer.GateVehicleCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.trains.entity.TravellingPoint", remap = false)
public abstract class CreateGatePortalMixin {
    /**
     * The portal listener is asked with the portal edge's node pair; true stops the point. A gate
     * may deny first, and a crossing that goes on plays the gate's transit sound.
     */
    @WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "test(Ljava/lang/Object;)Z"))
    private boolean sgmobs$gatePortal(@Coerce Object listener, Object pair, Operation<Boolean> original,
                                      @Local(argsOnly = true, ordinal = 0) double distance) {
        boolean forward = distance > 0;
        if (GateVehicleCompat.denyPortal(this, pair, forward)) return true;
        if (original.call(listener, pair)) return true;
        GateVehicleCompat.portalSound(this, pair, forward);
        return false;
    }
}
