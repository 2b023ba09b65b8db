/*
 * Creates the block, its block item, its block entity type and its menu type during registry
 * events and registers each under one ID. It then attaches energy, item and fluid capabilities
 * that delegate to the block entity per side. The static fields stay null until their registry
 * event runs, and the item and block entity type reference BLOCK, so they depend on the block
 * registry being filled first.
 */
package com.welbelix.sgjourney_mobs.liquidizer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class AdvancedLiquidizerRegistration {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "advanced_naquadah_liquidizer");
    public static AdvancedLiquidizerBlock BLOCK;
    public static BlockEntityType<AdvancedLiquidizerBlockEntity> BLOCK_ENTITY;
    public static MenuType<AdvancedLiquidizerMenu> MENU;

    private AdvancedLiquidizerRegistration() { }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            BLOCK = new AdvancedLiquidizerBlock(BlockBehaviour.Properties.of()
                    .strength(3.5F)
                    .requiresCorrectToolForDrops()
                    .noLootTable());
            helper.register(ID, BLOCK);
        });
        event.register(Registries.ITEM, helper -> helper.register(ID, new BlockItem(BLOCK, new Item.Properties())));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The null argument means no data-fixer type is attached.
            BLOCK_ENTITY = BlockEntityType.Builder.of(AdvancedLiquidizerBlockEntity::new, BLOCK).build(null);
            helper.register(ID, BLOCK_ENTITY);
        });
        event.register(Registries.MENU, helper -> {
            // Built from the buffer constructor, so the client menu reads the block position sent
            // by the block.
            MENU = IMenuTypeExtension.create(AdvancedLiquidizerMenu::new);
            helper.register(ID, MENU);
        });
    }

    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent event) {
        // Each query calls the entity for that side, and a null result means that side offers no
        // capability of the given kind.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BLOCK_ENTITY, (entity, side) -> entity.getEnergyHandler(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BLOCK_ENTITY, (entity, side) -> entity.getItemHandler(side));
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, BLOCK_ENTITY, (entity, side) -> entity.getFluidHandler(side));
    }
}
