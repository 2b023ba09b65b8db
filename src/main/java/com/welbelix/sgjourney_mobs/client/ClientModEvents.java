/*
 * Binds each of the mod's menu types to the client screen that displays it during NeoForge's
 * menu-screen registration event. registerMenuScreens fetches every ModMenus entry with get()
 * while handling that event, so the menu types must already be registered by then. Seven menus are
 * bound with lambdas that forward the menu, player inventory and title to the screen constructor.
 * The crystal interface menu goes through a separate helper that uses a constructor reference.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.ModMenus;
import com.welbelix.sgjourney_mobs.client.screen.CartoucheTableScreen;
import com.welbelix.sgjourney_mobs.client.screen.CompanionRosterScreen;
import com.welbelix.sgjourney_mobs.client.screen.GoauldBookshelfScreen;
import com.welbelix.sgjourney_mobs.client.screen.GoauldContainerScreen;
import com.welbelix.sgjourney_mobs.client.screen.GoauldGeneratorScreen;
import com.welbelix.sgjourney_mobs.client.screen.NaquadahFluidTankScreen;
import com.welbelix.sgjourney_mobs.client.screen.TauriCrystalInterfaceScreen;
import com.welbelix.sgjourney_mobs.client.screen.TauriRingPanelScreen;

import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AdvancedCrystalInterfaceEntity;
import net.povstalec.sgjourney.common.menu.InterfaceMenu;

public final class ClientModEvents {
    private ClientModEvents() {
    }

    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.TAURI_RING_PANEL.get(),
                (menu, inventory, title) -> new TauriRingPanelScreen(menu, inventory, title));
        event.register(ModMenus.COMPANION_ROSTER.get(),
                (menu, inventory, title) -> new CompanionRosterScreen(menu, inventory, title));
        event.register(ModMenus.CARTOUCHE_TABLE.get(),
                (menu, inventory, title) -> new CartoucheTableScreen(menu, inventory, title));
        event.register(ModMenus.GOAULD_CONTAINER.get(),
                (menu, inventory, title) -> new GoauldContainerScreen(menu, inventory, title));
        event.register(ModMenus.GOAULD_BOOKSHELVES.get(),
                (menu, inventory, title) -> new GoauldBookshelfScreen(menu, inventory, title));
        event.register(ModMenus.GOAULD_GENERATOR.get(),
                (menu, inventory, title) -> new GoauldGeneratorScreen(menu, inventory, title));
        event.register(ModMenus.NAQUADAH_FLUID_TANK.get(),
                (menu, inventory, title) -> new NaquadahFluidTankScreen(menu, inventory, title));

        registerTauriCrystalInterfaceScreen(event);
    }

    private static void registerTauriCrystalInterfaceScreen(RegisterMenuScreensEvent event) {
        // The declared type fixes the menu's generic argument to AdvancedCrystalInterfaceEntity,
        // so the TauriCrystalInterfaceScreen::new constructor reference is matched against that
        // concrete menu type.
        MenuType<? extends InterfaceMenu<AdvancedCrystalInterfaceEntity>> menuType = ModMenus.TAURI_CRYSTAL_INTERFACE.get();
        event.register(menuType, TauriCrystalInterfaceScreen::new);
    }
}
