/*
 * Registers the furnace's block, block item, block entity type and menu type under one shared ID
 * on the mod event bus, and stores them in static fields that other code reads. BLOCK is assigned
 * inside the block registry callback and reused by the item and block-entity callbacks, so those
 * depend on blocks being registered first. Capabilities then expose the block entity's per-side
 * energy and item handlers, and the block item is added to the functional blocks creative tab.
 */
package com.welbelix.sgjourney_mobs.blast_furnace;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class GoauldBlastFurnaceRegistration {
    /**
     * A single path serves all four entries; each one is in a different registry, so they do not
     * clash.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs",
            "goauld_blast_furnace"
    );

    /**
     * These stay null until the matching RegisterEvent callback runs, and anything reading them
     * earlier gets null.
     */
    public static GoauldBlastFurnaceBlock BLOCK;
    public static BlockEntityType<GoauldBlastFurnaceBlockEntity> BLOCK_ENTITY;
    public static MenuType<GoauldBlastFurnaceMenu> MENU;

    private GoauldBlastFurnaceRegistration() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Hardness 4.5 and blast resistance 12. The block gives light level 8 while its LIT
            // property is true and 0 otherwise.
            BLOCK = new GoauldBlastFurnaceBlock(BlockBehaviour.Properties.of()
                    .strength(4.5F, 12.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(GoauldBlastFurnaceBlock.LIT) ? 8 : 0));
            helper.register(ID, BLOCK);
        });

        event.register(Registries.ITEM, helper -> helper.register(ID, new BlockItem(BLOCK, new Item.Properties())));

        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            BLOCK_ENTITY = BlockEntityType.Builder.of(GoauldBlastFurnaceBlockEntity::new, BLOCK).build(null);
            helper.register(ID, BLOCK_ENTITY);
        });

        event.register(Registries.MENU, helper -> {
            // This factory form passes the server's extra buffer data to the menu constructor on
            // the client.
            MENU = IMenuTypeExtension.create(GoauldBlastFurnaceMenu::new);
            helper.register(ID, MENU);
        });
    }

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The side is passed straight through, so the block entity decides what each face exposes.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BLOCK_ENTITY,
                (blockEntity, side) -> blockEntity.getEnergyHandler(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BLOCK_ENTITY,
                (blockEntity, side) -> blockEntity.getItemHandler(side));
    }

    @SubscribeEvent
    public static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The null check skips adding the item if the tab is built before the block exists.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS && BLOCK != null) {
            event.accept(BLOCK.asItem());
        }
    }
}
