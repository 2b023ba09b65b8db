/*
 * Cancels Create's end-of-track handling for a train status when SameDimensionTrainTransit expects
 * this end of track.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.SameDimensionTrainTransit;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.trains.entity.TrainStatus", remap = false)
public abstract class CreateGateTrainStatusMixin {
    @Inject(method = "endOfTrack", at = @At("HEAD"), cancellable = true)
    private void sgmobs$gateHandoff(CallbackInfo ci) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The server is null when none is running, and the thread check limits the cancel to calls
        // made on the server thread.
        if (server != null && server.isSameThread() && SameDimensionTrainTransit.expectedTrackEnd(this))
            ci.cancel();
    }
}
