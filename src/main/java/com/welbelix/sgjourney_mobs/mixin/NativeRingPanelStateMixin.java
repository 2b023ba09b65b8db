package com.welbelix.sgjourney_mobs.mixin;

import com.welbelix.sgjourney_mobs.compat.rings.LiveRingPanel;

import net.povstalec.sgjourney.common.block_entities.transporter_controller.GoauldRingPanelEntity;
import net.povstalec.sgjourney.common.misc.TransporterControllerButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = GoauldRingPanelEntity.class, remap = false)
public abstract class NativeRingPanelStateMixin implements LiveRingPanel
{
	/**
	 * Shadowed members must keep the target's names and types to bind.
	 */
	@Shadow protected TransporterControllerButton.ButtonState panelState;

	@Shadow public abstract void updateButtons();
	/**
	 * Implementing LiveRingPanel here lets the controller tick find native panels by an instanceof
	 * check.
	 */
	@Unique
	@Override
	public void sgmobs$refreshNearby()
	{
		//Re-run the panel's own button update so its list of nearby rings stays current, but only in the
		//states that show the ring buttons.
		if(panelState == TransporterControllerButton.ButtonState.DEFAULT
				|| panelState == TransporterControllerButton.ButtonState.NETWORK
				|| panelState == TransporterControllerButton.ButtonState.MATERIALIZATION)
			updateButtons();
	}
}
