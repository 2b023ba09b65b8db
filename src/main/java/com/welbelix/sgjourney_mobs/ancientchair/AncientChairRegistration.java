/*
 * Declares deferred registers for the chair block, its part block, the chair's block item and the
 * chair's block entity type. register must be given the mod event bus, which attaches those
 * registers and adds the item to the functional blocks creative tab.
 */
package com.welbelix.sgjourney_mobs.ancientchair;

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

public final class AncientChairRegistration {
    public static final String MODID = "sgjourney_mobs";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    /**
     * The chair emits light level 7 only while LIT; PushReaction.BLOCK keeps pistons from moving
     * it apart from its parts.
     */
    public static final DeferredBlock<AncientChairBlock> CHAIR = BLOCKS.register("ancient_control_chair", () -> new AncientChairBlock(BlockBehaviour.Properties.of().strength(4F, 20F).noOcclusion().requiresCorrectToolForDrops().lightLevel(s -> s.getValue(AncientChairBlock.LIT) ? 7 : 0).pushReaction(PushReaction.BLOCK)));
    /**
     * Parts drop nothing, so breaking the structure yields items only through the chair block's
     * own drops.
     */
    public static final DeferredBlock<AncientChairPartBlock> PART = BLOCKS.register("ancient_control_chair_part", () -> new AncientChairPartBlock(BlockBehaviour.Properties.of().strength(4F, 20F).noOcclusion().noLootTable().pushReaction(PushReaction.BLOCK)));
    public static final DeferredItem<BlockItem> ITEM = ITEMS.register("ancient_control_chair", () -> new BlockItem(CHAIR.get(), new Item.Properties()));
    /**
     * The block entity type is valid only on the chair root block, so part blocks carry no block
     * entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AncientChairEntity>> ENTITY = ENTITIES.register("ancient_control_chair", () -> BlockEntityType.Builder.of(AncientChairEntity::new, CHAIR.get()).build(null));

    private AncientChairRegistration() {
    }

    /**
     * Each deferred register must be attached here, or its entries are never created.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // The item is offered only in the functional blocks tab.
            if (event.getTabKey().equals(CreativeModeTabs.FUNCTIONAL_BLOCKS)) event.accept(ITEM.get());
        });
    }
}
