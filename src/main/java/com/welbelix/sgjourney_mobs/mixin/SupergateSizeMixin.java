/*
 * Refuses a dial between two stargates when either end is a supergate endpoint and
 * SupergateOpening.permits rejects their inner radii. Pairs with no supergate endpoint return at
 * once and go on to normal dialing.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.JourneyGate;
import com.welbelix.wayfarer.core.SupergateOpening;

import net.minecraft.server.MinecraftServer;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Dialing.class, remap = false)
public abstract class SupergateSizeMixin {
    @Inject(method = "connectStargates", at = @At("HEAD"), cancellable = true)
    private static void sgmobs$supergateSize(MinecraftServer server, Stargate source, Stargate target,
                                             Address.Type addressType, boolean kawoosh, Dialing.Action action,
                                             CallbackInfoReturnable<StargateInfo.FeedbackMessage> cir) {
        // The nested checks return only when neither source nor target is a JourneyGate with
        // supergateEndpoint set, so a supergate on either side is enough to reach the size check.
        if (!(source instanceof JourneyGate sourceGate) || !sourceGate.supergateEndpoint()) {
            if (!(target instanceof JourneyGate targetGate) || !targetGate.supergateEndpoint()) {
                return;
            }
        }
        if (!SupergateOpening.permits(source.getInnerRadius(), target.getInnerRadius())) {
            // The refusal feedback is returned in place of a connection, and the original
            // connectStargates does not run.
            cir.setReturnValue(StargateInfo.Feedback.COULD_NOT_REACH_TARGET_STARGATE.withInfo());
        }
    }
}
