/*
 * On the client only, and only with ComputerCraft present, binds the computer menu type to
 * ComputerScreen and installs the ComputerPackets receiver for frames.
 */
package com.welbelix.sgjourney_mobs.computer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ComputerClient {
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        if (!ComputerBootstrap.enabled()) return;
        event.register(GoauldComputer.MENU, ComputerScreen::new);
        // Frames go only to an open ComputerScreen. While any other screen is showing they are
        // dropped, and the screen itself filters by container id.
        ComputerPackets.receiver = packet -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof ComputerScreen screen) screen.receive(packet);
        };
    }
}
