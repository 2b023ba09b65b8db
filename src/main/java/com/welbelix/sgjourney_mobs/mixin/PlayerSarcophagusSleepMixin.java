/*
 * Freezes any player whose pose is SLEEPING by skipping travel and zeroing their velocity. Only
 * the pose is checked, so this applies however the player fell asleep, not only in a sarcophagus.
 */
package com.welbelix.sgjourney_mobs.mixin;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerSarcophagusSleepMixin
{
	@Inject(method = "travel", at = @At("HEAD"), cancellable = true)
	private void sgjourneyMobs$lockSleepingMovement(Vec3 travelVector, CallbackInfo callbackInfo)
	{
		Player player = (Player) (Object) this;
		if(player.getPose() != Pose.SLEEPING)
			return;
		
		// A sleeping player does not move: clear any motion and skip the travel step.
		player.setDeltaMovement(Vec3.ZERO);
		callbackInfo.cancel();
	}
}
