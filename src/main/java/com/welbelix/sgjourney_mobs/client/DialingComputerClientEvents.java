/*
 * Client-only registrations run when the game fires its menu-screen and renderer registration
 * events. The first handler maps the dialing-computer and display-monitor menu types to the
 * screens the client builds when the server opens those menus. The second handler gives each
 * listed block entity type its own renderer. Both handlers only register factories; a screen or
 * renderer is built later, each time the game needs one.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.ModDialingMenus;
import com.welbelix.sgjourney_mobs.client.render.CloningTubeRenderer;
import com.welbelix.sgjourney_mobs.client.render.DungeonExitControllerRenderer;
import com.welbelix.sgjourney_mobs.client.render.GoauldAnvilRenderer;
import com.welbelix.sgjourney_mobs.client.render.GoauldContainerRenderer;
import com.welbelix.sgjourney_mobs.client.render.GoauldCraftingTableRenderer;
import com.welbelix.sgjourney_mobs.client.render.GoauldDoorFrameRenderer;
import com.welbelix.sgjourney_mobs.client.render.GoauldEnchantingTableRenderer;
import com.welbelix.sgjourney_mobs.client.render.GoauldGeneratorRenderer;
import com.welbelix.sgjourney_mobs.client.render.GoauldHorusStatueRenderer;
import com.welbelix.sgjourney_mobs.client.render.GoauldSarcophagusRenderer;
import com.welbelix.sgjourney_mobs.client.render.GoauldSecurityDoorRenderer;
import com.welbelix.sgjourney_mobs.client.render.GoauldStaffRackRenderer;
import com.welbelix.sgjourney_mobs.client.render.SgcBlastDoorRenderer;
import com.welbelix.sgjourney_mobs.client.render.NaquadahFluidTankRenderer;
import com.welbelix.sgjourney_mobs.client.render.StargateDisplayMonitorRenderer;
import com.welbelix.sgjourney_mobs.client.screen.DialingComputerScreen;
import com.welbelix.sgjourney_mobs.client.screen.StargateDisplayMonitorScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Registering on the MOD bus for the CLIENT dist means these handlers are subscribed only on the
 * physical client, so the screen and renderer classes they reference are never loaded on a
 * dedicated server.
 */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DialingComputerClientEvents {
    /**
     * Only static event handlers live here, so the class is never instantiated.
     */
    private DialingComputerClientEvents() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each factory builds a new screen from the menu instance, the player's inventory and the
        // title. A menu type with no entry here has no screen to show on the client when the
        // server opens it.
        event.register(
                ModDialingMenus.DIALING_COMPUTER.get(),
                (menu, playerInventory, title) -> new DialingComputerScreen(menu, playerInventory, title));
        event.register(
                ModDialingMenus.STARGATE_DISPLAY_MONITOR.get(),
                (menu, playerInventory, title) -> new StargateDisplayMonitorScreen(menu, playerInventory, title));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each constructor reference is used as a renderer factory that receives the renderer
        // context. Types left out of this list get no block entity renderer, so a new rendered
        // block entity type needs its own line here.
        event.registerBlockEntityRenderer(ModBlockEntities.STARGATE_DISPLAY_MONITOR.get(), StargateDisplayMonitorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GOAULD_SECURITY_DOOR.get(), GoauldSecurityDoorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GOAULD_DOOR_FRAME.get(), GoauldDoorFrameRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SGC_BLAST_DOOR.get(), SgcBlastDoorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DUNGEON_EXIT_CONTROLLER.get(), DungeonExitControllerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GOAULD_CONTAINER.get(), GoauldContainerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GOAULD_CRAFTING_TABLE.get(), GoauldCraftingTableRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GOAULD_ENCHANTING_TABLE.get(), GoauldEnchantingTableRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GOAULD_ANVIL.get(), GoauldAnvilRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GOAULD_GENERATOR_CONTROLLER.get(), GoauldGeneratorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.NAQUADAH_FLUID_TANK.get(), NaquadahFluidTankRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GOAULD_SARCOPHAGUS.get(), GoauldSarcophagusRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GOAULD_STAFF_RACK.get(), GoauldStaffRackRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.GOAULD_HORUS_STATUE.get(), GoauldHorusStatueRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CLONING_TUBE.get(), CloningTubeRenderer::new);
    }
}
