/*
 * Lets a player take a pose that the vanilla space check rejected, whenever AircraftPoseClearance
 * allows it for that player and pose. A true result from vanilla is never changed, so this can
 * only widen where a pose fits.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.wayfarer.AircraftPoseClearance;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class AircraftPlayerPoseMixin {
    @Inject(method = "canPlayerFitWithinBlocksAndEntitiesWhen", at = @At("RETURN"), cancellable = true)
    private void sgmobs$aircraftDeckPose(Pose pose, CallbackInfoReturnable<Boolean> cir) {
        // The helper is asked only when vanilla has already said no.
        if (!cir.getReturnValueZ() && AircraftPoseClearance.allow((Player) (Object) this, pose)) {
            cir.setReturnValue(true);
        }
    }
}
