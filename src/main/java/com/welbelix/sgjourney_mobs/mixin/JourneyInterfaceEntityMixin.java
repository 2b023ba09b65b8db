/*
 * Makes interface entities that are attached to a gate work from that gate. On each server tick,
 * energy is supplied and iris redstone is applied. Open-time, last-traveler and energy queries are
 * answered from the gate instead of from the interface's own data. Every hook first asks
 * JourneyInterfaces.attached and leaves the original behaviour untouched when that returns null.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.GateBlockEntity;
import com.welbelix.wayfarer.GateEnergy;
import com.welbelix.wayfarer.GateIrisControls;
import com.welbelix.wayfarer.JourneyInterfaces;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractInterfaceEntity.class, remap = false)
public abstract class JourneyInterfaceEntityMixin {
    /**
     * Runs at the tail, after the interface's own tick; client levels skip the work entirely.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private static void sgmobs$track(Level level, BlockPos pos, BlockState state, AbstractInterfaceEntity device,
                                     CallbackInfo callback) {
        if (!level.isClientSide) {
            GateBlockEntity gate = JourneyInterfaces.attached(device);
            if (gate != null) {
                // Energy is supplied before the iris redstone step on every tick in which a gate
                // is attached.
                GateEnergy.supplyInterface(device, gate);
                GateIrisControls.redstone(device, gate);
            }
        }
    }

    /**
     * This getter and the two below cancel at the head with the gate's value, so the interface's
     * own getter never runs while a gate is attached.
     */
    @Inject(method = "getStargateOpenTime", at = @At("HEAD"), cancellable = true)
    private void sgmobs$open(CallbackInfoReturnable<Integer> callback) {
        GateBlockEntity gate = JourneyInterfaces.attached((AbstractInterfaceEntity) (Object) this);
        if (gate != null) callback.setReturnValue(JourneyInterfaces.openTime(gate));
    }

    @Inject(method = "getStargateTimeSinceLastTraveler", at = @At("HEAD"), cancellable = true)
    private void sgmobs$traveler(CallbackInfoReturnable<Integer> callback) {
        GateBlockEntity gate = JourneyInterfaces.attached((AbstractInterfaceEntity) (Object) this);
        if (gate != null) callback.setReturnValue(gate.interfaceLastTraveler());
    }

    @Inject(method = "getEnergyBlockEnergy", at = @At("HEAD"), cancellable = true)
    private void sgmobs$energy(CallbackInfoReturnable<Long> callback) {
        GateBlockEntity gate = JourneyInterfaces.attached((AbstractInterfaceEntity) (Object) this);
        if (gate != null) callback.setReturnValue(JourneyInterfaces.energy(gate));
    }
}
