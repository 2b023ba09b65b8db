/*
 * Registers every dungeon marker block, its matching item and the mod's two creative tabs on the
 * mod event bus. register runs once per registry event. For the block event it builds one block
 * per category and slot via forEachMarker, and for the item event it walks the same ids, looks up
 * the blocks just registered and wraps each in a DungeonMarkerBlockItem. Both passes derive ids
 * through markerId, which keeps blocks and items paired. Item registration needs the block pass to
 * have already run and throws if a block is missing. The tab event splits the mod's items between
 * a main tab and a dungeon tab.
 */
package com.welbelix.sgjourney_mobs.dungeon.markers;

import com.welbelix.sgjourney_mobs.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class DungeonMarkerRegistration {
    public static final ResourceLocation MAIN_CREATIVE_TAB_ID =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "sgjourney_mobs");

    public static final ResourceLocation DUNGEON_CREATIVE_TAB_ID =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "dungeon_director");

    private DungeonMarkerRegistration() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (event.getRegistryKey().equals(Registries.BLOCK)) {
            // 24 categories with 511 slots in total produce 511 blocks; loot categories get the
            // facing-aware subclass.
            event.register(Registries.BLOCK, helper -> forEachMarker((category, index, id) ->
                    helper.register(id,
                            category.isLootMarker()
                                    ? new DungeonLootMarkerBlock(category, index)
                                    : new DungeonMarkerBlock(category, index))));
            return;
        }

        if (event.getRegistryKey().equals(Registries.ITEM)) {
            event.register(Registries.ITEM, helper -> forEachMarker((category, index, id) -> {
                // Same id as the block, so the item's registry path matches its block.
                Block block = BuiltInRegistries.BLOCK.get(id);
                if (block instanceof DungeonMarkerBlock markerBlock) {
                    helper.register(id, new DungeonMarkerBlockItem(markerBlock, category, index));
                } else {
                    throw new IllegalStateException("Dungeon marker block was not registered before its item: " + id);
                }
            }));
            return;
        }

        if (event.getRegistryKey().equals(Registries.CREATIVE_MODE_TAB)) {
            event.register(Registries.CREATIVE_MODE_TAB, helper -> {
                helper.register(
                        MAIN_CREATIVE_TAB_ID,
                        CreativeModeTab.builder()
                                .title(Component.translatable("itemGroup.sgjourney_mobs.main"))
                                .icon(() -> new ItemStack(ModItems.GOAULD_STARGATE_LOCATOR.get()))
                                .displayItems((parameters, output) -> BuiltInRegistries.ITEM.stream()
                                        .filter(item -> "sgjourney_mobs".equals(BuiltInRegistries.ITEM.getKey(item).getNamespace()))
                                        .filter(item -> !isDungeonDirectorItem(item))
                                        .filter(item -> !isTemporarilyHidden(item))
                                        .forEach(output::accept))
                                .build()
                );

                helper.register(
                        DUNGEON_CREATIVE_TAB_ID,
                        CreativeModeTab.builder()
                                .title(Component.translatable("itemGroup.sgjourney_mobs.dungeon_director"))
                                .icon(() -> new ItemStack(ModItems.DUNGEON_BLUEPRINT_WAND.get()))
                                .displayItems((parameters, output) -> BuiltInRegistries.ITEM.stream()
                                        .filter(DungeonMarkerRegistration::isDungeonDirectorItem)
                                        .forEach(output::accept))
                                .build()
                );
            });
        }
    }

    /**
     * Matches on path only, but it is only reached after the namespace filter, so it affects just
     * this mod's items.
     */
    private static boolean isTemporarilyHidden(Item item) {
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();
        return path.equals("zat")
                || path.equals("p90")
                || path.equals("cartouche_table");
    }

    /**
     * E.g. MOB index 3 gives sgjourney_mobs:dungeon_mob_marker_03; an out-of-range index throws
     * through registryId.
     */
    public static ResourceLocation markerId(DungeonMarkerCategory category, int index) {
        return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", category.registryId(index));
    }

    public static Item markerItem(DungeonMarkerCategory category, int index) {
        return BuiltInRegistries.ITEM.get(markerId(category, index));
    }

    private static boolean isDungeonDirectorItem(Item item) {
        // Marker items are recognised by type before any id lookup, so every numbered marker lands
        // in the dungeon tab.
        if (item instanceof DungeonMarkerBlockItem) return true;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (!"sgjourney_mobs".equals(id.getNamespace())) return false;
        return switch (id.getPath()) {
            case "dungeon_lobby", "dungeon_exit_controller", "transport_ring_spawner", "dungeon_blueprint_wand" -> true;
            default -> false;
        };
    }

    /**
     * Visits categories in declaration order and slots from 1 up to each count, the same order in
     * both the block and item passes.
     */
    private static void forEachMarker(MarkerConsumer consumer) {
        for (DungeonMarkerCategory category : DungeonMarkerCategory.values()) {
            for (int index = 1; index <= category.count(); index++) {
                consumer.accept(category, index, markerId(category, index));
            }
        }
    }

    @FunctionalInterface
    private interface MarkerConsumer {
        void accept(DungeonMarkerCategory category, int index, ResourceLocation id);
    }
}
