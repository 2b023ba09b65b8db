/*
 * Lets phased entities, as reported by PhaseRuntime.active, move and stay inside blocks. Their
 * movement is resolved by PhaseRuntime.collide instead of normal collision, and isInWall reports
 * false so they take no suffocation damage.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.phase.PhaseRuntime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class PhaseEntityMixin
{
	@Inject(method = "collide", at = @At("HEAD"), cancellable = true)
	private void sgmobs$phaseMovement(Vec3 movement, CallbackInfoReturnable<Vec3> cir)
	{
		Entity self = (Entity) (Object) this;
		// The cast requires that active only ever be true for players; any other active entity
		// would throw a ClassCastException here.
		if(PhaseRuntime.active(self)) cir.setReturnValue(PhaseRuntime.collide((Player) self, movement));
	}
	
	@Inject(method = "isInWall", at = @At("HEAD"), cancellable = true)
	private void sgmobs$phaseSuffocation(CallbackInfoReturnable<Boolean> cir)
	{
		if(PhaseRuntime.active((Entity) (Object) this)) cir.setReturnValue(false);
	}
}
