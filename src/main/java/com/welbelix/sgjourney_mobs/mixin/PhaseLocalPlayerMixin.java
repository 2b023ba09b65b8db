/*
 * On the client, skips moveTowardsClosestSpace while the local player is phased, so the player is
 * not pushed out of the blocks they are inside.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.phase.PhaseRuntime;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class PhaseLocalPlayerMixin
{
	@Inject(method = "moveTowardsClosestSpace", at = @At("HEAD"), cancellable = true)
	private void sgmobs$stayPhased(double x, double z, CallbackInfo ci)
	{
		if(PhaseRuntime.active((LocalPlayer) (Object) this)) ci.cancel();
	}
}
