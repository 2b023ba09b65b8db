/*
 * Backs a three-slot table that turns four chiseled stone blocks and one paper into a cartouche
 * item from the sgjourney namespace, then writes a stargate address onto it. The item handler
 * enforces per-slot rules and marks the entity dirty on change. A nine-entry draft address is
 * exposed to the menu through draftData, with -1 marking an empty entry. craftCartouche fills the
 * cartouche slot, and programAddress stores the address and an optional name on that cartouche and
 * records it as the draft. Both the inventory and the draft are written to and read from NBT.
 */
package com.welbelix.sgjourney_mobs.block_entities.stargate;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.menu.CartoucheTableMenu;
import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.povstalec.sgjourney.common.data.Universe;
import net.povstalec.sgjourney.common.sgjourney.Symbols;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CartoucheTableBlockEntity extends BlockEntity implements MenuProvider {
	/**
	 * Slot indices for the handler; getSlotLimit caps the cartouche slot at one item and the
	 * others at 64.
	 */
	public static final int MATERIAL_SLOT = 0;
	public static final int PAPER_SLOT = 1;
	public static final int CARTOUCHE_SLOT = 2;
	public static final int SLOT_COUNT = 3;

	private static final String INVENTORY = "inventory";
	private static final String DRAFT_ADDRESS = "draft_address";
	/**
	 * Save key for a flag meaning that symbol 0 in the saved draft is a real symbol rather than an
	 * empty entry.
	 */
	private static final String DRAFT_SUPPORTS_ORIGIN = "draft_supports_origin";

	private static final int MATERIAL_COST = 4;
	private static final int ADDRESS_SLOTS = 9;
	public static final int EMPTY_DRAFT_SLOT = -1;
	/**
	 * Each entry is a symbol or EMPTY_DRAFT_SLOT; the constructor fills the array with
	 * EMPTY_DRAFT_SLOT so a new table shows no symbols.
	 */
	private final int[] draftAddress = new int[ADDRESS_SLOTS];
	/**
	 * Reads and writes draftAddress directly by index. Out-of-range reads return 0, out-of-range
	 * writes are ignored, and writes here do not call setChanged.
	 */
	private final ContainerData draftData = new ContainerData() {
		@Override
		public int get(int index) {
			return index >= 0 && index < draftAddress.length ? draftAddress[index] : 0;
		}

		@Override
		public void set(int index, int value) {
			if (index >= 0 && index < draftAddress.length)
				draftAddress[index] = value;
		}

		@Override
		public int getCount() {
			return draftAddress.length;
		}
	};
	private final ItemStackHandler inventory = new ItemStackHandler(SLOT_COUNT) {
		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return switch (slot) {
				case MATERIAL_SLOT -> isCartoucheMaterial(stack);
				case PAPER_SLOT -> stack.is(Items.PAPER);
				case CARTOUCHE_SLOT -> DialingComputerCartouche.isCartouche(stack);
				default -> false;
			};
		}

		@Override
		public int getSlotLimit(int slot) {
			return slot == CARTOUCHE_SLOT ? 1 : 64;
		}

		@Override
		protected void onContentsChanged(int slot) {
			CartoucheTableBlockEntity.this.setChanged();
		}
	};

	public CartoucheTableBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.CARTOUCHE_TABLE.get(), pos, state);
		Arrays.fill(draftAddress, EMPTY_DRAFT_SLOT);
	}

	public ItemStackHandler getInventory() {
		return inventory;
	}

	public ItemStack getCartouche() {
		return inventory.getStackInSlot(CARTOUCHE_SLOT);
	}

	public ContainerData getDraftData() {
		return draftData;
	}

	/**
	 * Clears every entry, then copies at most nine symbols. For example, a seven-symbol input
	 * leaves entries 7 and 8 at -1, and symbols past the ninth are dropped.
	 */
	public void setDraftAddress(int[] symbols) {
		Arrays.fill(draftAddress, EMPTY_DRAFT_SLOT);
		for (int index = 0; index < Math.min(symbols.length, draftAddress.length); index++)
			draftAddress[index] = symbols[index];

		setChanged();
	}

	/**
	 * Fails without consuming anything if a cartouche is already in place, there are fewer than
	 * four material items or no paper, or the material has no cartouche mapping. On success it
	 * takes four material and one paper and puts one new cartouche in the slot.
	 */
	public boolean craftCartouche() {
		if (!getCartouche().isEmpty())
			return false;

		ItemStack material = inventory.getStackInSlot(MATERIAL_SLOT);
		ItemStack paper = inventory.getStackInSlot(PAPER_SLOT);

		if (material.getCount() < MATERIAL_COST || paper.isEmpty())
			return false;

		Item cartouche = cartoucheForMaterial(material);
		if (cartouche == null)
			return false;

		inventory.extractItem(MATERIAL_SLOT, MATERIAL_COST, false);
		inventory.extractItem(PAPER_SLOT, 1, false);
		inventory.setStackInSlot(CARTOUCHE_SLOT, new ItemStack(cartouche));
		setChanged();

		return true;
	}

	/**
	 * Writes the address onto the stack in the cartouche slot, using this dimension's symbol set.
	 * Only on success does it update the draft and the custom name; a null or blank name removes
	 * any existing one.
	 */
	public boolean programAddress(int[] symbols, String destinationName) {
		ItemStack cartouche = getCartouche();
		if (cartouche.isEmpty())
			return false;

		// A trailing origin symbol is not stored on the cartouche
		int[] storedSymbols = symbols.length > 0 && symbols[symbols.length - 1] == 0
				? Arrays.copyOf(symbols, symbols.length - 1)
				: symbols;
		// Example: 1,2,3,4,5,6,0 is stored on the cartouche as the six symbols 1 to 6, while the
		// draft keeps all seven, including the 0.
		boolean programmed = DialingComputerCartouche.programAddress(cartouche, storedSymbols, null, null,
				cartoucheSymbols());

		if (programmed) {
			setDraftAddress(symbols);
			String name = destinationName == null ? "" : destinationName.trim();
			if (name.isEmpty())
				cartouche.remove(DataComponents.CUSTOM_NAME);
			else
				cartouche.set(DataComponents.CUSTOM_NAME, Component.literal(name));
			// Putting the stack back through setStackInSlot triggers the handler's change
			// callback.
			inventory.setStackInSlot(CARTOUCHE_SLOT, cartouche);
			setChanged();
		}

		return programmed;
	}

	/**
	 * Returns null on the client or before a level is set, so programming there passes no symbol
	 * set to DialingComputerCartouche.
	 */
	@Nullable
	private ResourceKey<Symbols> cartoucheSymbols() {
		if (level == null || level.isClientSide())
			return null;

		return Universe.get(level).getSymbols(level.dimension());
	}

	/**
	 * Copies the three slot stacks, in slot order, into a plain container.
	 */
	public SimpleContainer createDropContainer() {
		SimpleContainer drops = new SimpleContainer(SLOT_COUNT);
		for (int slot = 0; slot < SLOT_COUNT; slot++)
			drops.setItem(slot, inventory.getStackInSlot(slot));

		return drops;
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("container.sgjourney_mobs.cartouche_table");
	}

	@Nullable
	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
		return new CartoucheTableMenu(containerId, playerInventory, this);
	}

	/**
	 * Rebuilds the draft from scratch. A missing array leaves every entry empty, entries past nine
	 * are ignored, values outside 0 to 47 become -1, and 0 becomes -1 when the origin flag is
	 * absent. Example: saved [0, 12, 50] without the flag loads as [-1, 12, -1, -1, ...], and with
	 * the flag as [0, 12, -1, ...].
	 */
	@Override
	public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		inventory.deserializeNBT(registries, tag.getCompound(INVENTORY));
		Arrays.fill(draftAddress, EMPTY_DRAFT_SLOT);
		int[] savedDraft = tag.getIntArray(DRAFT_ADDRESS);
		boolean supportsOrigin = tag.getBoolean(DRAFT_SUPPORTS_ORIGIN);
		for (int index = 0; index < Math.min(savedDraft.length, draftAddress.length); index++) {
			int symbol = savedDraft[index];
			// Drafts saved without the origin flag treat 0 as an empty slot
			if (symbol == 0 && !supportsOrigin)
				draftAddress[index] = EMPTY_DRAFT_SLOT;
			else
				draftAddress[index] = symbol >= 0 && symbol <= 47 ? symbol : EMPTY_DRAFT_SLOT;
		}
	}

	/**
	 * Always writes the origin flag as true, so a 0 saved here reads back as a real symbol.
	 */
	@Override
	protected void saveAdditional(@NotNull CompoundTag tag, HolderLookup.Provider registries) {
		tag.put(INVENTORY, inventory.serializeNBT(registries));
		tag.putIntArray(DRAFT_ADDRESS, draftAddress);
		tag.putBoolean(DRAFT_SUPPORTS_ORIGIN, true);
		super.saveAdditional(tag, registries);
	}

	public static boolean isCartoucheMaterial(ItemStack stack) {
		return stack.is(Items.CHISELED_SANDSTONE) || stack.is(Items.CHISELED_RED_SANDSTONE)
				|| stack.is(Items.CHISELED_STONE_BRICKS);
	}

	/**
	 * Maps each accepted material to an item path in the sgjourney namespace and looks it up in
	 * the item registry. Any other stack returns null, which makes craftCartouche refuse.
	 */
	@Nullable
	private static Item cartoucheForMaterial(ItemStack stack) {
		String path;
		if (stack.is(Items.CHISELED_SANDSTONE))
			path = "sandstone_cartouche";
		else if (stack.is(Items.CHISELED_RED_SANDSTONE))
			path = "red_sandstone_cartouche";
		else if (stack.is(Items.CHISELED_STONE_BRICKS))
			path = "stone_cartouche";
		else
			return null;

		return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sgjourney", path));
	}
}
