package com.welbelix.sgjourney_mobs.zpm;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Slot order: 0 to 2 are the hub's ZPM sockets, 3 to 29 the player's main inventory and 30 to 38
 * the hotbar. The END values are exclusive.
 */
public final class TripleZpmHubMenu extends AbstractContainerMenu
{
	private static final int HUB_SLOTS = TripleZpmHubBlockEntity.SLOT_COUNT;
	private static final int PLAYER_INVENTORY_START = HUB_SLOTS;
	private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
	private static final int HOTBAR_START = PLAYER_INVENTORY_END;
	private static final int HOTBAR_END = HOTBAR_START + 9;

	private final TripleZpmHubBlockEntity hub;

	/**
	 * The client constructor reads the hub position the server wrote when opening the menu.
	 */
	public TripleZpmHubMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData)
	{
		this(containerId, playerInventory, resolveHub(playerInventory, extraData));
	}

	public TripleZpmHubMenu(int containerId, Inventory playerInventory, TripleZpmHubBlockEntity hub)
	{
		super(TripleZpmHubRegistration.MENU, containerId);
		this.hub = hub;
		// Three sockets in a row across the middle of the panel.
		for(int slot = 0; slot < HUB_SLOTS; slot++)
			addSlot(new SlotItemHandler(hub.inventory, slot, 62 + slot * 18, 35));

		for(int row = 0; row < 3; row++)
		{
			for(int column = 0; column < 9; column++)
				addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
		}
		for(int column = 0; column < 9; column++)
			addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
	}

	private static TripleZpmHubBlockEntity resolveHub(Inventory playerInventory, FriendlyByteBuf extraData)
	{
		BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());
		if(blockEntity instanceof TripleZpmHubBlockEntity hub)
			return hub;
		throw new IllegalStateException("Triple ZPM hub block entity is missing");
	}

	@Override
	public ItemStack quickMoveStack(Player player, int sourceIndex)
	{
		if(sourceIndex < 0 || sourceIndex >= slots.size())
			return ItemStack.EMPTY;
		Slot sourceSlot = slots.get(sourceIndex);
		if(!sourceSlot.hasItem())
			return ItemStack.EMPTY;

		ItemStack source = sourceSlot.getItem();
		ItemStack original = source.copy();
		// Hub sockets empty into the player's slots; player items try the sockets first, then move
		// between the main inventory and the hotbar.
		if(sourceIndex < HUB_SLOTS)
		{
			if(!moveItemStackTo(source, PLAYER_INVENTORY_START, HOTBAR_END, true))
				return ItemStack.EMPTY;
		}
		else if(!moveItemStackTo(source, 0, HUB_SLOTS, false))
		{
			if(sourceIndex < PLAYER_INVENTORY_END)
			{
				if(!moveItemStackTo(source, HOTBAR_START, HOTBAR_END, false))
					return ItemStack.EMPTY;
			}
			else if(!moveItemStackTo(source, PLAYER_INVENTORY_START, PLAYER_INVENTORY_END, false))
				return ItemStack.EMPTY;
		}

		if(source.isEmpty())
			sourceSlot.setByPlayer(ItemStack.EMPTY);
		else
			sourceSlot.setChanged();
		if(source.getCount() == original.getCount())
			return ItemStack.EMPTY;
		sourceSlot.onTake(player, source);
		return original;
	}

	/**
	 * Open while the hub exists, the player may use it and stays within 8 blocks of its centre.
	 */
	@Override
	public boolean stillValid(Player player)
	{
		return !hub.isRemoved()
				&& player.level() == hub.getLevel()
				&& hub.hasPermissions(player, false)
				&& player.distanceToSqr(hub.getBlockPos().getX() + 0.5D,
						hub.getBlockPos().getY() + 0.5D,
						hub.getBlockPos().getZ() + 0.5D) <= 64.0D;
	}
}
