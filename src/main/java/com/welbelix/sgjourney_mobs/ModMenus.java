/*
 * Declares the mod's container menu types in a deferred menu register under the "sgjourney_mobs"
 * namespace, each built with the NeoForge factory that passes an extra-data buffer to the
 * client-side menu constructor. Each holder only resolves to a real MenuType after MENUS has been
 * registered on the mod event bus and registration has run, so the holders must not be read
 * earlier.
 */
package com.welbelix.sgjourney_mobs;

import com.welbelix.sgjourney_mobs.menu.CartoucheTableMenu;
import com.welbelix.sgjourney_mobs.menu.CompanionRosterMenu;
import com.welbelix.sgjourney_mobs.menu.GoauldBookshelfMenu;
import com.welbelix.sgjourney_mobs.menu.GoauldContainerMenu;
import com.welbelix.sgjourney_mobs.menu.GoauldGeneratorMenu;
import com.welbelix.sgjourney_mobs.menu.NaquadahFluidTankMenu;
import com.welbelix.sgjourney_mobs.menu.TauriCrystalInterfaceMenu;
import com.welbelix.sgjourney_mobs.menu.TauriRingPanelMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenus {
    /**
     * Ties every entry below to the vanilla menu registry; each registry name combines with this
     * namespace into an ID such as "sgjourney_mobs:tauri_ring_panel".
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "sgjourney_mobs");

    /**
     * The supplier defers creating the MenuType until registration; the constructor reference must
     * accept the window id, the player inventory and the extra-data buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TauriRingPanelMenu>> TAURI_RING_PANEL =
            MENUS.register("tauri_ring_panel",
                    () -> IMenuTypeExtension.create(TauriRingPanelMenu::new));

    /**
     * This factory discards the buffer, so the client-side roster menu is rebuilt from the
     * inventory alone and any extra data the server writes is not read here.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CompanionRosterMenu>> COMPANION_ROSTER =
            MENUS.register("companion_roster",
                    () -> IMenuTypeExtension.create((id, inv, data) -> new CompanionRosterMenu(id, inv)));

    public static final DeferredHolder<MenuType<?>, MenuType<CartoucheTableMenu>> CARTOUCHE_TABLE =
            MENUS.register("cartouche_table",
                    () -> IMenuTypeExtension.create(CartoucheTableMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TauriCrystalInterfaceMenu>> TAURI_CRYSTAL_INTERFACE =
            MENUS.register("tauri_crystal_interface",
                    () -> IMenuTypeExtension.create(TauriCrystalInterfaceMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<GoauldContainerMenu>> GOAULD_CONTAINER =
            MENUS.register("goauld_container",
                    () -> IMenuTypeExtension.create(GoauldContainerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<GoauldBookshelfMenu>> GOAULD_BOOKSHELVES =
            MENUS.register("goauld_bookshelves",
                    () -> IMenuTypeExtension.create(GoauldBookshelfMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<GoauldGeneratorMenu>> GOAULD_GENERATOR =
            MENUS.register("goauld_generator",
                    () -> IMenuTypeExtension.create(GoauldGeneratorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<NaquadahFluidTankMenu>> NAQUADAH_FLUID_TANK =
            MENUS.register("naquadah_fluid_tank",
                    () -> IMenuTypeExtension.create(NaquadahFluidTankMenu::new));
}
