/*
 * Registers the NeoForge energy storage capability for Tau'ri ring panel block entities when the
 * mod event bus fires capability registration. Each query is answered by the entity's
 * getEnergyHandler for the side asked about.
 */
package com.welbelix.sgjourney_mobs.compat;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.transporter.TauriRingPanelEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class TauriRingPanelCapabilities {
    private TauriRingPanelCapabilities() {}

    @SubscribeEvent
    public static void register(RegisterCapabilitiesEvent event) {
        // The raw BlockEntityType cast fits the registered type to the untyped lambda, which casts
        // back, relying on this registration covering only ring panel entities.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                (BlockEntityType) ModBlockEntities.TAURI_RING_PANEL.get(),
                (blockEntity, side) -> ((TauriRingPanelEntity) blockEntity).getEnergyHandler(side));
    }
}
