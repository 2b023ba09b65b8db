/*
 * Stops transport rings from loading chunks when SableRingSpace.inPlotGrid reports their position
 * as inside the plot grid. Other transporter kinds, client levels and rings outside the grid still
 * run the original loadChunk.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.rings.SableRingSpace;

import net.minecraft.world.level.Level;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransporterEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractTransporterEntity.class, remap = false)
public abstract class MobileRingChunkLoadingMixin
{
	@Inject(method = "loadChunk(Z)V", at = @At("HEAD"), cancellable = true)
	private void sgmobs$leavePlotLoadingToSable(boolean load, CallbackInfo ci)
	{
		AbstractTransporterEntity<?> ring = (AbstractTransporterEntity<?>) (Object) this;

        if(!(ring instanceof AbstractTransportRingsEntity)) return;
        Level level = ring.getLevel();
        // A ring with no level yet, or on the client, is left to the original method.
        if(level == null || level.isClientSide()) return;
        // The load flag is not checked, so both loading and unloading calls are cancelled for
        // rings in the grid.
        if(SableRingSpace.inPlotGrid(level, ring.getBlockPos())) ci.cancel();
	}
}
