/*
 * Wires up client-only pieces on the mod bus as each setup event fires: the group transit packet
 * handler, screens for the generator, DHD and DHD crystal menus, and block entity renderers for
 * gates and DHDs.
 */
package com.welbelix.wayfarer.client;

import com.welbelix.wayfarer.DhdCrystalMenu;
import com.welbelix.wayfarer.GroupTransitPayload;
import com.welbelix.wayfarer.Wayfarer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientRegistration
{
    private ClientRegistration() { }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e)
    {
        // enqueueWork defers installing the handler to the main thread, after the parallel setup
        // phase.
        e.enqueueWork(() -> GroupTransitPayload.setClientHandler(ClientGroupTransit::apply));
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent e)
    {
        // Each factory builds a fresh screen from the menu, player inventory and title that the
        // game passes in.
        e.register(Wayfarer.GENERATOR_MENU.get(), (menu, inventory, title) -> new BasicGeneratorScreen(menu, inventory, title));
        e.register(Wayfarer.DHD_MENU.get(), (menu, inventory, title) -> new DhdScreen(menu, inventory, title));

        // The cast relies on the registered menu type only creating that menu class.
        e.register(
                Wayfarer.DHD_CRYSTAL_MENU.get(),
                (menu, inventory, title) -> new DhdCrystalScreen((DhdCrystalMenu) menu, inventory, title)
        );
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e)
    {
        // The game builds these renderers through their constructors; DhdRenderer reads its mesh
        // files at that point.
        e.registerBlockEntityRenderer(Wayfarer.GATE_ENTITY.get(), GateRenderer::new);
        e.registerBlockEntityRenderer(Wayfarer.DHD_ENTITY.get(), DhdRenderer::new);
    }
}
