/*
 * Forwards mod-bus registry, common setup, capability and creative-tab events to GoauldComputer,
 * but only when the computercraft mod is loaded. Each handler checks enabled() itself, so without
 * ComputerCraft none of the GoauldComputer methods run.
 */
package com.welbelix.sgjourney_mobs.computer;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class ComputerBootstrap {
    /**
     * The mod list is queried again on each call rather than cached.
     */
    public static boolean enabled() {
        return ModList.get().isLoaded("computercraft");
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (enabled()) GoauldComputer.register(event);
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork runs setup on the main thread after the parallel setup phase, not on the
        // event's worker thread.
        if (enabled()) event.enqueueWork(GoauldComputer::setup);
    }

    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent event) {
        if (enabled()) GoauldComputer.capabilities(event);
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (enabled()) GoauldComputer.creative(event);
    }
}
