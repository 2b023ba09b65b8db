/*
 * Adds a periodic refresh to the end of every transporter controller's server tick. Panels
 * implementing LiveRingPanel have their nearby ring list refreshed, and TauriRingPanelEntity
 * panels refresh their live destinations.
 */
package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.block_entities.transporter.TauriRingPanelEntity;
import com.welbelix.sgjourney_mobs.compat.rings.LiveRingPanel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.transporter_controller.TransporterControllerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TransporterControllerEntity.class, remap = false)
public abstract class RingPanelLiveRefreshMixin
{
	@Inject(method = "tick", at = @At("TAIL"))
	private static void sgmobs$refresh(Level level, BlockPos pos, BlockState state, TransporterControllerEntity panel, CallbackInfo ci)
	{
		// Runs on the server once every 10 ticks per panel, with the tick offset by the packed
		// position: a panel whose asLong is 3 refreshes at game time 7, 17, 27. floorMod keeps the
		// remainder from 0 to 9 even when asLong is negative.
		if(level.isClientSide() || Math.floorMod(level.getGameTime() + pos.asLong(), 10) != 0) return;

		// LiveRingPanel is checked first, so a panel that is both kinds only gets refreshNearby.
		if(panel instanceof LiveRingPanel live) live.sgmobs$refreshNearby();
		else if(panel instanceof TauriRingPanelEntity tauri) tauri.refreshLiveDestinations();
	}
}
