/*
 * Checks which items go into the mod's two creative tabs, which of its items are added to vanilla
 * tabs, and the search alias added to item tooltips. The vanilla tabs are filled by posting the
 * build event on the mod bus directly.
 */
package com.welbelix.sgjourney_mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.welbelix.wayfarer.Wayfarer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.Test;

/** The mod's two creative tabs, its entries in the vanilla tabs, and the "sgmobs" search alias. */
class CreativeTabsTest {
    private static List<Item> contents(String path) {
        // The tab is looked up by its id under the mod's namespace.
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath(SGJourneyMobs.MODID, path));
        // The display list is empty until the tab is built.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, TestGame.server().registryAccess()));
        return tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
    }

    @Test
    void tabsListTheModsItemsAndSearchFindsThemBySgmobs() {
        // Starting the game fills the registries and tabs used below.
        TestGame.server();
        List<Item> main = contents("sgjourney_mobs");
        List<Item> dungeon = contents("dungeon_director");
        assertTrue(main.contains(ModItems.RF_IRIS.get()));
        assertFalse(main.contains(ModItems.DUNGEON_BLUEPRINT_WAND.get()));
        // The item registered as "zat" must stay out of the main tab.
        assertFalse(main.contains(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(SGJourneyMobs.MODID, "zat"))));
        assertTrue(dungeon.contains(ModItems.DUNGEON_BLUEPRINT_WAND.get()));
        assertFalse(dungeon.contains(ModItems.RF_IRIS.get()));

        // The loader fills each vanilla tab through the mod bus.
        var functional = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS);
        // Posting the event runs the mod's listeners, which add their entries to the tab.
        TestGame.modBus().post(functional);
        assertTrue(functional.getEntries().contains(Wayfarer.GATE_ITEM.get()));
        var tools = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.TOOLS_AND_UTILITIES);
        TestGame.modBus().post(tools);
        assertTrue(tools.getEntries().contains(ModItems.GOAULD_STARGATE_LOCATOR.get()));

        // Search indexing builds tooltips without a player; only the mod's items get the alias.
        List<Component> modLines = new ArrayList<>();
        // A null player matches how search indexing builds tooltips; the RF iris should get
        // exactly one added line.
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(ModItems.RF_IRIS.get()), null, modLines, TooltipFlag.NORMAL, Item.TooltipContext.EMPTY));
        assertEquals(List.of("sgmobs"), modLines.stream().map(Component::getString).toList());
        List<Component> vanillaLines = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(Items.DIAMOND), null, vanillaLines, TooltipFlag.NORMAL, Item.TooltipContext.EMPTY));
        // Items from other namespaces get nothing added.
        assertTrue(vanillaLines.isEmpty());
    }
}
