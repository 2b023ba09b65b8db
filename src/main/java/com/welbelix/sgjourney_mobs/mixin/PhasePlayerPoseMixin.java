/*
 * While a player is phased, any pose is reported as fitting, so changing pose inside blocks, such
 * as standing up from crouching, is never refused because of the space around them.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.phase.PhaseRuntime;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PhasePlayerPoseMixin
{
	@Inject(method = "canPlayerFitWithinBlocksAndEntitiesWhen", at = @At("HEAD"), cancellable = true)
	private void sgmobs$phasePoseFits(Pose pose, CallbackInfoReturnable<Boolean> cir)
	{
		if(PhaseRuntime.active((Player) (Object) this)) cir.setReturnValue(true);
	}
}
