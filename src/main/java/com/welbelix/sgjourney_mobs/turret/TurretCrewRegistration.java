/*
 * Registers the crew menu type on the mod event bus. MENU stays null until the menu registry event
 * runs, and TurretCrewMenu's constructors pass it to the superclass.
 */
package com.welbelix.sgjourney_mobs.turret;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class TurretCrewRegistration {
    public static MenuType<TurretCrewMenu> MENU;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(
            Registries.MENU,
            helper -> {
                // IMenuTypeExtension.create routes client-side creation through the buffer-reading
                // constructor.
                MENU = IMenuTypeExtension.create(TurretCrewMenu::new);
                helper.register(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "turret_crew"), MENU);
            }
        );
    }
}
