/*
 * Registers the Goauld crusher's block, block item, block entity type and menu type under one
 * shared id during mod-bus registry events. It then exposes the block entity's energy and item
 * handlers as block capabilities and adds the item to the functional blocks creative tab. The
 * static fields are filled inside the registry callbacks. The item and block entity callbacks read
 * BLOCK, so they depend on the block registry being processed before their own.
 */
package com.welbelix.sgjourney_mobs.crusher;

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
public final class GoauldCrusherRegistration {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "goauld_crusher");
    /**
     * Null until the block registry callback runs, which is why addToCreativeTab checks it.
     */
    public static GoauldCrusherBlock BLOCK;
    public static BlockEntityType<GoauldCrusherBlockEntity> BLOCK_ENTITY;
    public static MenuType<GoauldCrusherMenu> MENU;

    private GoauldCrusherRegistration() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // The block gives light level 8 while its LIT property is true and 0 otherwise;
            // noOcclusion keeps neighbouring faces from being culled against it.
            BLOCK = new GoauldCrusherBlock(BlockBehaviour.Properties.of()
                    .strength(4.5F, 12.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(GoauldCrusherBlock.LIT) ? 8 : 0));
            helper.register(ID, BLOCK);
        });
        event.register(Registries.ITEM, helper -> helper.register(ID, new BlockItem(BLOCK, new Item.Properties())));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // Passing null to build means no data fixer type is attached to this block entity
            // type.
            BLOCK_ENTITY = BlockEntityType.Builder
                    .of(GoauldCrusherBlockEntity::new, BLOCK)
                    .build(null);
            helper.register(ID, BLOCK_ENTITY);
        });
        event.register(Registries.MENU, helper -> {
            // IMenuTypeExtension.create builds a menu type whose client-side constructor also
            // receives the extra buffer sent when the menu is opened.
            MENU = IMenuTypeExtension.create(GoauldCrusherMenu::new);
            helper.register(ID, MENU);
        });
    }

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Both lookups pass the queried side to the block entity, so the block entity decides
        // which handler each side gets.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BLOCK_ENTITY,
                (blockEntity, side) -> blockEntity.getEnergyHandler(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BLOCK_ENTITY,
                (blockEntity, side) -> blockEntity.getItemHandler(side));
    }

    @SubscribeEvent
    public static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The null check skips adding the item if a tab build event arrives before the block has
        // been registered.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS && BLOCK != null) {
            event.accept(BLOCK.asItem());
        }
    }
}
