/*
 * Registers the terrain scanner and monitor blocks, their items, one shared block entity type and
 * a menu, but only when the computercraft mod is loaded; it then adds both blocks to the
 * functional blocks creative tab and installs the peripheral capability. The item and block-entity
 * callbacks read SCANNER and MONITOR, which are assigned in the block callback, so they depend on
 * blocks registering first. When the mod is absent the static fields stay null, and the creative
 * and capability handlers check for that.
 */
package com.welbelix.sgjourney_mobs.terrain;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Gated registry objects for optional ComputerCraft-controlled terrain devices. */
@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class TerrainRegistration {
    /**
     * Null unless ComputerCraft is loaded and the block registry event has run.
     */
    public static TerrainBlock SCANNER, MONITOR;
    public static BlockEntityType<TerrainDevice> DEVICE;
    public static MenuType<TerrainMenu> MENU;

    public static ResourceLocation id(final String path) {
        return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", path);
    }
    public static boolean enabled() { return ModList.get().isLoaded("computercraft"); }

    @SubscribeEvent
    public static void register(final RegisterEvent event) {
        if (!enabled()) return;
        event.register(Registries.BLOCK, helper -> {
            // The boolean true marks this block as the scanner; the item loop reads it back
            // through block.scanner to pick the registry id.
            SCANNER = new TerrainBlock(BlockBehaviour.Properties.of().strength(3.5F).noOcclusion(), true);
            MONITOR = new TerrainMonitorBlock(BlockBehaviour.Properties.of().strength(3.5F).noOcclusion());
            helper.register(id("goauld_terrain_scanner"), SCANNER);
            helper.register(id("goauld_monitor"), MONITOR);
        });
        event.register(Registries.ITEM, helper -> {
            for (final TerrainBlock block : new TerrainBlock[] {SCANNER, MONITOR}) {
                final String itemId = block.scanner ? "goauld_terrain_scanner" : "goauld_monitor";
                // Each item shows four gray translated tooltip lines with keys such as
                // tooltip.sgjourney_mobs.goauld_monitor.3.
                helper.register(id(itemId), new BlockItem(block, new Item.Properties()) {
                    @Override public void appendHoverText(final ItemStack stack, final TooltipContext context,
                            final List<Component> tooltip, final TooltipFlag flag) {
                        // Four translated instruction lines per device.
                        for (int line = 1; line <= 4; line++)
                            tooltip.add(Component.translatable("tooltip.sgjourney_mobs." + itemId + "." + line)
                                    .withStyle(ChatFormatting.GRAY));
                    }
                });
            }
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // Both blocks share one block entity type, so TerrainDevice tells scanner from monitor
            // itself; build(null) supplies no data-fixer type.
            DEVICE = BlockEntityType.Builder.of(TerrainDevice::new, SCANNER, MONITOR).build(null);
            helper.register(id("terrain_device"), DEVICE);
        });
        event.register(Registries.MENU, helper -> {
            // IMenuTypeExtension.create makes a menu type whose factory also receives the extra
            // buffer data sent by the server when the menu opens.
            MENU = IMenuTypeExtension.create(TerrainMenu::new);
            helper.register(id("terrain_monitor"), MENU);
        });
    }

    @SubscribeEvent
    public static void creative(final BuildCreativeModeTabContentsEvent event) {
        // The null checks keep the tab from receiving blocks whose registration did not run.
        if (enabled() && SCANNER != null && MONITOR != null && event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(SCANNER);
            event.accept(MONITOR);
        }
    }

    @SubscribeEvent
    public static void capabilities(final RegisterCapabilitiesEvent event) {
        // The capability provider registered by TerrainPeripheral refers to DEVICE, so it is
        // installed only after the block entity type exists.
        if (enabled() && DEVICE != null) TerrainPeripheral.register(event);
    }
}
