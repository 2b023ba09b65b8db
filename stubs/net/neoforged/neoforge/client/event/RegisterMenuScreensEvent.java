// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> registeredScreens;

    public RegisterMenuScreensEvent(Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> registeredScreens) {
        this.registeredScreens = registeredScreens;
    }

    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> menuType,
            ScreenFactory<M, U> screenConstructor) {
        MenuScreens.ScreenConstructor<M, U> constructor = screenConstructor::create;
        if (registeredScreens.putIfAbsent(menuType, constructor) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen: " + menuType);
        }
    }

    // The shape of MenuScreens.ScreenConstructor without its intersection bound on U: javac cannot type an
    // implicitly typed lambda (menu, inventory, title) -> ... against a type whose U has such a bound.
    @FunctionalInterface
    public interface ScreenFactory<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }
}
