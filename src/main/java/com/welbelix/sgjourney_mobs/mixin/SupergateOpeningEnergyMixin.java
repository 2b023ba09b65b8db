/*
 * Replaces the establishing power cost that StargateNetwork.createConnection reads with the value
 * from SupergatePower.opening for the connection type and both gates.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.SupergatePower;

import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.Dialing;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = StargateNetwork.class, remap = false)
public abstract class SupergateOpeningEnergyMixin {
    /**
     * require = 3 makes applying the mixin fail unless at least three getEstablishingPowerCost
     * calls are redirected. The redirect also receives createConnection's arguments, of which only
     * source and target are passed on.
     */
    @Redirect(method = "createConnection",
            at = @At(value = "INVOKE", target = "Lnet/povstalec/sgjourney/common/sgjourney/StargateConnection$Type;getEstablishingPowerCost()J"),
            require = 3)
    private long sgmobs$openingCost(StargateConnection.Type type, Stargate source, Stargate target,
                                    Address.Type addressType, boolean kawoosh, Dialing.Action action) {
        return SupergatePower.opening(type, source, target);
    }
}
