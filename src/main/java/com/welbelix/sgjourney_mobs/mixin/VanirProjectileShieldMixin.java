/*
 * Makes a living VanirSoldier stop every projectile that hits it. The soldier is told where the
 * shot came from through blockRangedHit, the projectile is discarded, and NONE is returned so the
 * normal hit and damage never run.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.entities.VanirSoldier;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Projectile.class)
public abstract class VanirProjectileShieldMixin
{
	@Inject(method = "hitTargetOrDeflectSelf", at = @At("HEAD"), cancellable = true)
	private void sgjourneyMobs$vanirShield(HitResult hitResult, CallbackInfoReturnable<ProjectileDeflection> callbackInfo)
	{
		// Block hits and misses pass through unchanged.
		if(!(hitResult instanceof EntityHitResult entityHitResult))
			return;
		
		// A dead soldier is hit normally.
		if(!(entityHitResult.getEntity() instanceof VanirSoldier vanir) || !vanir.isAlive())
			return;
		
		Projectile projectile = (Projectile) (Object) this;
		// Uses the shooter's position, or the projectile's own position when it has no owner.
		vanir.blockRangedHit(projectile.getOwner() != null ? projectile.getOwner().position() : projectile.position());
		projectile.discard();
		
		// The projectile is already gone; skip the hit and report no deflection.
		callbackInfo.setReturnValue(ProjectileDeflection.NONE);
	}
}
