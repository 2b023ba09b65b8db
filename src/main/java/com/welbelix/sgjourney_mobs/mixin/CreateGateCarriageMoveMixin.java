/*
 * Wraps a Create carriage's travel step. On the server, a carriage held by TrainArrivalSync moves
 * 0 distance. Otherwise, GateVehicleCompat is told which carriage is moving for the length of the
 * original travel, and the value it returned is passed back afterward so the previous carriage is
 * restored.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.welbelix.wayfarer.GateVehicleCompat;
import com.welbelix.wayfarer.TrainArrivalSync;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.trains.entity.Carriage", remap = false)
public abstract class CreateGateCarriageMoveMixin {
    @WrapMethod(method = "travel")
    private double sgmobs$actualWheels(Level level, @Coerce Object graph, double distance, @Coerce Object forward, @Coerce Object backward, int kind,
                                       Operation<Double> original) {
        // The hold applies only on the server; client carriages always travel.
        if (!level.isClientSide && TrainArrivalSync.holdingCarriage(this))
            return 0.0D;
        Object previous = GateVehicleCompat.enterCarriage(this);
        // The finally block makes the exit call run even if travel throws.
        try {
            return original.call(level, graph, distance, forward, backward, kind);
        } finally {
            GateVehicleCompat.exitCarriage(previous);
        }
    }
}
