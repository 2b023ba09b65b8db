/*
 * Registers the hub block, its block item, its block entity type and its menu type under one
 * shared id on the mod event bus, keeping each in a public static field. It then exposes the block
 * entity's item and energy handlers as block capabilities. The client listeners and the capability
 * registration read those fields, so they are null until the matching registry callback has run.
 */
package com.welbelix.sgjourney_mobs.zpm;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "sgjourney_mobs", bus = EventBusSubscriber.Bus.MOD)
public final class TripleZpmHubRegistration
{
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "triple_zpm_hub");

	public static TripleZpmHubBlock BLOCK;
	public static BlockEntityType<TripleZpmHubBlockEntity> BLOCK_ENTITY;
	public static MenuType<TripleZpmHubMenu> MENU;

	private TripleZpmHubRegistration()
	{
	}

	@SubscribeEvent
	public static void register(RegisterEvent event)
	{
		event.register(Registries.BLOCK, helper ->
		{
			BLOCK = new TripleZpmHubBlock(BlockBehaviour.Properties.of()
					.strength(4.0F)
					.requiresCorrectToolForDrops()
					.noOcclusion()
					.pushReaction(PushReaction.BLOCK));
			helper.register(ID, BLOCK);
		});
		// Reads BLOCK as set by the block callback above, so this depends on blocks being
		// registered before items.
		event.register(Registries.ITEM, helper ->
				helper.register(ID, new BlockItem(BLOCK, new Item.Properties())));
		event.register(Registries.BLOCK_ENTITY_TYPE, helper ->
		{
			// Null means no data-fixer type. The type is valid only for BLOCK, which must already
			// be assigned.
			BLOCK_ENTITY = BlockEntityType.Builder.of(TripleZpmHubBlockEntity::new, BLOCK).build(null);
			helper.register(ID, BLOCK_ENTITY);
		});
		event.register(Registries.MENU, helper ->
		{
			// Built through the extension so the client-side menu constructor also receives the
			// extra buffer data sent when the menu opens.
			MENU = IMenuTypeExtension.create(TripleZpmHubMenu::new);
			helper.register(ID, MENU);
		});
	}

	@SubscribeEvent
	public static void capabilities(RegisterCapabilitiesEvent event)
	{
		// The side argument is passed straight through, so any per-face choice of handler is made
		// by the block entity.
		event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BLOCK_ENTITY, (blockEntity, side) -> blockEntity.getItemHandler(side));
		event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BLOCK_ENTITY, (blockEntity, side) -> blockEntity.getEnergyHandler(side));
	}
}
