// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type,
            ScreenConstructor<M, U> factory) {
        if (SCREENS.put(type, factory) != null) throw new IllegalStateException("Duplicate registration for " + type);
    }

    // The event the host posts on the mod bus so mods register their screens here.
    public static RegisterMenuScreensEvent createRegisterEvent() {
        return new RegisterMenuScreensEvent(SCREENS);
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getConstructor(MenuType<T> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    // Opens the screen registered for the menu's type on the given menu (the game builds the menu from the type first).
    public static <T extends AbstractContainerMenu> void open(MenuType<T> type, T menu, Minecraft minecraft, Inventory inventory,
            Component title) {
        ScreenConstructor<T, ?> constructor = getConstructor(type);
        if (constructor == null) throw new IllegalStateException("No screen registered for menu type " + type);
        constructor.fromPacket(menu, inventory, title, minecraft);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);

        default void fromPacket(T menu, Inventory inventory, Component title, Minecraft minecraft) {
            minecraft.setScreen(create(menu, inventory, title));
        }
    }
}
