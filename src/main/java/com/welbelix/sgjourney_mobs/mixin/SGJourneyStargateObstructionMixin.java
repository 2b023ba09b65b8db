/*
 * Takes over SGJourneyStargate.isObstructed at its head. It resolves the block entity through the
 * shadowed getStargateEntity and returns that entity's obstruction result. The target's own body
 * is never reached.
 */
package com.welbelix.sgjourney_mobs.mixin;

import net.minecraft.server.MinecraftServer;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.sgjourney.stargate.SGJourneyStargate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers the obstruction query from the stargate block entity's own check;
 * a missing block entity counts as not obstructed.
 */
@Mixin(value = SGJourneyStargate.class, remap = false)
public abstract class SGJourneyStargateObstructionMixin {

    /**
     * The shadow calls the target class's real getStargateEntity implementation with the same
     * server argument.
     */
    @Shadow
    public abstract AbstractStargateEntity getStargateEntity(MinecraftServer server);

    @Inject(method = "isObstructed", at = @At("HEAD"), cancellable = true, remap = false)
    private void sgjourneyMobs$useActualObstructionCheck(MinecraftServer server, CallbackInfoReturnable<Boolean> cir) {
        AbstractStargateEntity stargate = this.getStargateEntity(server);
        // Short-circuit && stops isObstructed from being called on null. The return value is set
        // on every call.
        cir.setReturnValue(stargate != null && stargate.isObstructed());
    }
}
