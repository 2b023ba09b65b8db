/*
 * Registers two menu types in the sgjourney_mobs namespace, created when the menu registry is
 * filled.
 */
package com.welbelix.sgjourney_mobs;

import com.welbelix.sgjourney_mobs.menu.DialingComputerMenu;
import com.welbelix.sgjourney_mobs.menu.StargateDisplayMonitorMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDialingMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "sgjourney_mobs");

    /**
     * IMenuTypeExtension.create expects a factory taking a window id, the player inventory and a
     * buffer of extra data, so the client-side menu is built from whatever the server wrote when
     * opening it. Each constructor reference here must match that three-argument shape.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<DialingComputerMenu>> DIALING_COMPUTER =
            MENUS.register("dialing_computer",
                    () -> IMenuTypeExtension.<DialingComputerMenu>create(DialingComputerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<StargateDisplayMonitorMenu>> STARGATE_DISPLAY_MONITOR =
            MENUS.register("stargate_display_monitor",
                    () -> IMenuTypeExtension.<StargateDisplayMonitorMenu>create(StargateDisplayMonitorMenu::new));

    private ModDialingMenus() {}
}
