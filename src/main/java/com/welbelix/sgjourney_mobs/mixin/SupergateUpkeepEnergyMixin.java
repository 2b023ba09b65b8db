/*
 * Adjusts running stargate connections that involve a supergate endpoint. It ends them once
 * SupergateLifetime reports they have expired, turns off the energy bypass, and passes the power
 * draw through SupergatePower.upkeep. The helper sgmobs$supergate decides supergate involvement
 * from the dialing gate and each dialed gate.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.JourneyGate;
import com.welbelix.wayfarer.SupergatePower;
import com.welbelix.wayfarer.core.SupergateLifetime;

import net.minecraft.server.MinecraftServer;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StargateConnection.class, remap = false)
public abstract class SupergateUpkeepEnergyMixin {
    /**
     * Returns true if the dialing gate or any dialed gate is a JourneyGate marked as a supergate
     * endpoint. With an empty dialed list, only the dialing gate decides.
     */
    private static boolean sgmobs$supergate(StargateConnection connection) {
        if (connection.getDialingStargate() instanceof JourneyGate dialing && dialing.supergateEndpoint()) {
            return true;
        }
        for (Stargate target : connection.getDialedStargates()) {
            if (target instanceof JourneyGate dialed && dialed.supergateEndpoint()) {
                return true;
            }
        }
        return false;
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void sgmobs$limit(MinecraftServer server, CallbackInfo ci) {
        StargateConnection connection = (StargateConnection) (Object) this;
        // expired is asked on every tick, for ordinary connections too, with the flag telling it
        // which kind of connection this is and the open time it has reached.
        if (SupergateLifetime.expired(sgmobs$supergate(connection), connection.getOpenTime())) {
            connection.terminate(server, StargateInfo.Feedback.EXCEEDED_CONNECTION_TIME.withInfo());
            // Cancelling after terminate skips the rest of the original tick for the connection
            // that was just ended.
            ci.cancel();
        }
    }

    @Inject(method = "requiresEnergyBypass", at = @At("HEAD"), cancellable = true)
    private void sgmobs$normalDraw(int openTicks, CallbackInfoReturnable<Boolean> cir) {
        if (sgmobs$supergate((StargateConnection) (Object) this)) {
            // For supergate connections the bypass answer is always false, whatever openTicks is.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "getPowerDraw", at = @At("RETURN"), cancellable = true)
    private void sgmobs$upkeep(CallbackInfoReturnable<Long> cir) {
        StargateConnection connection = (StargateConnection) (Object) this;
        // Unlike the other hooks this runs at RETURN for every connection. upkeep receives the
        // original draw and both ends, and decides itself whether to change the value.
        cir.setReturnValue(SupergatePower.upkeep(cir.getReturnValue(), connection.getDialingStargate(),
                connection.getDialedStargates()));
    }
}
