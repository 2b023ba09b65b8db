/*
 * For rings where SableRingSpace.ship finds a value at their position, the list of entities to
 * transport is replaced by MobileRings.passengers for that ring. Otherwise the original
 * entitiesToTransport runs.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.rings.MobileRings;
import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractTransportRingsEntity.class, remap = false)
public abstract class MobileRingPassengersMixin
{
	@Inject(method = "entitiesToTransport", at = @At("HEAD"), cancellable = true)
	private void sgmobs$passengers(CallbackInfoReturnable<List<Entity>> cir)
	{
		AbstractTransportRingsEntity<?> r = (AbstractTransportRingsEntity<?>) (Object) this;
		// Only whether ship returns a value matters here; the value itself is not used.
		if(SableRingSpace.ship(r.getLevel(), r.getBlockPos()) != null) cir.setReturnValue(MobileRings.passengers(r));
	}
}
