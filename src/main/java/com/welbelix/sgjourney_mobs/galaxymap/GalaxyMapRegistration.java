/*
 * Registers two map variants, the board and the tall window. Each variant has an anchor
 * GalaxyMapBlock, an invisible GalaxyMapPartBlock and a GalaxyMapItem, and one block entity type
 * is bound to both anchors. The item and block entity suppliers call PANEL.get() and WINDOW.get(),
 * so they depend on the blocks being registered first. register() attaches the three deferred
 * registers to the mod event bus and adds both items to the functional blocks creative tab.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the visible boards, their invisible colliders, the block items and the block entity type. */
public final class GalaxyMapRegistration {
    /**
     * The renderer and the screen also use this namespace for their textures and titles.
     */
    public static final String MODID = "sgjourney_mobs";

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);

    /**
     * The board anchor needs the correct tool to drop, gives light level 5, and PushReaction.BLOCK
     * stops pistons from moving it.
     */
    public static final DeferredBlock<GalaxyMapBlock> PANEL = BLOCKS.register(
            "galaxy_status_board",
            () -> new GalaxyMapBlock(BlockBehaviour.Properties.of()
                    .strength(3.5F, 12.0F)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()
                    .lightLevel(state -> 5)
                    .pushReaction(PushReaction.BLOCK)));
    /**
     * The board part uses the one-argument constructor, so it is not tall. It has no loot table,
     * because the anchor supplies the drop, but it shares the anchor's strength so it breaks at
     * the same speed.
     */
    public static final DeferredBlock<GalaxyMapPartBlock> PART = BLOCKS.register(
            "galaxy_status_board_part",
            () -> new GalaxyMapPartBlock(BlockBehaviour.Properties.of()
                    .strength(3.5F, 12.0F)
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredItem<BlockItem> ITEM = ITEMS.register(
            "galaxy_status_board",
            () -> new GalaxyMapItem(PANEL.get(), new Item.Properties()));

    /**
     * The window anchor matches the board apart from its glass sound and the true flag, which
     * gives it the larger grid.
     */
    public static final DeferredBlock<GalaxyMapBlock> WINDOW = BLOCKS.register(
            "galaxy_status_window",
            () -> new GalaxyMapBlock(BlockBehaviour.Properties.of()
                    .strength(3.5F, 12.0F)
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()
                    .lightLevel(state -> 5)
                    .pushReaction(PushReaction.BLOCK), true));
    /**
     * The tall window part pairs with WINDOW, because valid() requires both to have the same tall
     * flag.
     */
    public static final DeferredBlock<GalaxyMapPartBlock> WINDOW_PART = BLOCKS.register(
            "galaxy_status_window_part",
            () -> new GalaxyMapPartBlock(BlockBehaviour.Properties.of()
                    .strength(3.5F, 12.0F)
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK), true));
    /**
     * Both items are GalaxyMapItem, each bound to its own anchor block.
     */
    public static final DeferredItem<BlockItem> WINDOW_ITEM = ITEMS.register(
            "galaxy_status_window",
            () -> new GalaxyMapItem(WINDOW.get(), new Item.Properties()));

    // One block entity type serves both the board and the window.
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GalaxyMapEntity>> ENTITY =
            ENTITIES.register("galaxy_status_board", () -> BlockEntityType.Builder
                    .of(GalaxyMapEntity::new, PANEL.get(), WINDOW.get())
                    .build(null));

    /**
     * Not instantiable; everything here is static.
     */
    private GalaxyMapRegistration() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        // The listener runs for every creative tab being built, but adds the two items only to the
        // functional blocks tab.
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey().equals(CreativeModeTabs.FUNCTIONAL_BLOCKS)) {
                event.accept(ITEM.get());
                event.accept(WINDOW_ITEM.get());
            }
        });
    }
}
