/*
 * Registers the dialer item (stack size 1) and its menu type under one shared id during the
 * mod-bus RegisterEvent, and adds the item to the tools and utilities creative tab. The register
 * callbacks fill ITEM and MENU, so both stay null until their registry's event has run. The menu,
 * the client screen binding and the creative tab all read these fields.
 */
package com.welbelix.sgjourney_mobs.handheld;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class PersonalDialerRegistration {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "goauld_personal_dialer");

    public static PersonalDialerItem ITEM;
    public static MenuType<PersonalDialerMenu> MENU;

    @SubscribeEvent public static void register(RegisterEvent e) {
        e.register(Registries.ITEM, h -> {
            ITEM = new PersonalDialerItem(new Item.Properties().stacksTo(1));
            h.register(ID, ITEM);
        });
        e.register(Registries.MENU, h -> {
            // The NeoForge menu factory passes the extra buffer to the client constructor, which
            // reads the hand flag from it.
            MENU = IMenuTypeExtension.create(PersonalDialerMenu::new);
            h.register(ID, MENU);
        });
    }

    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent e) {
        if (e.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) e.accept(ITEM);
    }
}
