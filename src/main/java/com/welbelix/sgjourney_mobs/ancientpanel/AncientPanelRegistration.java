/*
 * Declares the deferred registers for the control panel's anchor block, part block, block item and
 * block entity type, and attaches them to a mod event bus. register must be given that bus before
 * registry events fire, or the get() calls on these holders find nothing registered.
 */
package com.welbelix.sgjourney_mobs.ancientpanel;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AncientPanelRegistration {
    public static final String MODID = "sgjourney_mobs";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);

    /**
     * Drops only with the correct tool, gives light 7 while LIT and 0 otherwise, and cannot be
     * pushed by pistons.
     */
    public static final DeferredBlock<AncientPanelBlock> PANEL = BLOCKS.register("ancient_control_panel",
        () -> new AncientPanelBlock(BlockBehaviour.Properties.of()
            .strength(3.5F, 12.0F)
            .noOcclusion()
            .requiresCorrectToolForDrops()
            .lightLevel(state -> state.getValue(AncientPanelBlock.LIT) ? 7 : 0)
            .pushReaction(PushReaction.BLOCK)));

    /**
     * Same strength as the panel; no loot table, since a broken part's drop comes from the anchor.
     */
    public static final DeferredBlock<AncientPanelPartBlock> PART = BLOCKS.register("ancient_control_panel_part",
        () -> new AncientPanelPartBlock(BlockBehaviour.Properties.of()
            .strength(3.5F, 12.0F)
            .noOcclusion()
            .noLootTable()
            .pushReaction(PushReaction.BLOCK)));

    /**
     * Only the anchor has an item; parts come from assembly alone.
     */
    public static final DeferredItem<BlockItem> ITEM = ITEMS.register("ancient_control_panel",
        () -> new BlockItem(PANEL.get(), new Item.Properties()));

    /**
     * The type accepts only PANEL blocks; null is passed as the data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AncientPanelEntity>> ENTITY = ENTITIES.register(
        "ancient_control_panel",
        () -> BlockEntityType.Builder.of(AncientPanelEntity::new, PANEL.get()).build(null));

    private AncientPanelRegistration() {}

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        // Puts the panel item in the Functional Blocks creative tab and no other.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey().equals(CreativeModeTabs.FUNCTIONAL_BLOCKS)) {
                event.accept(ITEM.get());
            }
        });
    }
}
