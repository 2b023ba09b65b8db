package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.rings.RingRelocation;

import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransporterEntity;
import net.povstalec.sgjourney.common.blocks.transporter.AbstractTransporterBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AbstractTransporterBlock.class, remap = false)
public abstract class MobileRingRemovalMixin
{
	//A ring whose blocks are being relocated is removed from its old position; that must not look like
	//the ring being broken, so its network entry is kept while it moves.
	@Redirect(method = "onRemove",
			at = @At(value = "INVOKE", target = "Lnet/povstalec/sgjourney/common/block_entities/transporter/AbstractTransporterEntity;removeTransporterFromNetwork()V"))
	private void sgmobs$keepMovingID(AbstractTransporterEntity<?> rings)
	{
		// A redirect replaces this call in onRemove, so only a ring that RingRelocation reports as
		// moving keeps its network entry.
		if(!RingRelocation.moving(rings)) rings.removeTransporterFromNetwork();
	}
}
