/*
 * On the client, adds an EarthPointOfOriginButton to the player inventory screen each time that
 * screen finishes initialising. Other screen types are ignored by the instanceof check.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.client.widgets.EarthPointOfOriginButton;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", value = Dist.CLIENT)
public final class CompanionRosterButtonEvents {
    private CompanionRosterButtonEvents() {
    }

    @SubscribeEvent
    public static void addRosterButton(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof InventoryScreen screen) {
            event.addListener(new EarthPointOfOriginButton(screen));
        }
    }

}
