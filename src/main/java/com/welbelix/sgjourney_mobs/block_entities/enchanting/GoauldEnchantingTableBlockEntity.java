/*
 * Backs the enchanting table with fifteen single-item bookshelf slots, one lapis stack and six
 * single-item filter book slots per shelf. Filter slot i belongs to shelf i / 6. A filter book can
 * go in only while its shelf holds a filtering shelf, and a shelf can be neither removed nor
 * replaced while any of its filter slots hold an item. The power and stats methods add up
 * per-shelf values from EnchantingShelfCompat plus one for each counted filter book. Every
 * inventory or lapis change calls sync, which marks the entity dirty and, on the server, sends a
 * block update whose tag is the full save data.
 */
package com.welbelix.sgjourney_mobs.block_entities.enchanting;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.compat.EnchantingShelfCompat;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class GoauldEnchantingTableBlockEntity extends BlockEntity implements MenuProvider {
    public static final int BOOKSHELF_SLOTS = 15;

    private static final String BOOKSHELVES = "bookshelves";
    private static final String LAPIS = "lapis";

    // Each bookshelf slot owns six consecutive filter book slots.
    private final ItemStackHandler filterBooks = new ItemStackHandler(BOOKSHELF_SLOTS * 6) {
        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Slot 13 belongs to shelf 2 (13 / 6 = 2), and the check uses whatever that shelf slot
            // holds right now.
            return EnchantingShelfCompat.isFilteringShelf(bookshelves.getStackInSlot(slot / 6))
                    && EnchantingShelfCompat.isFilterBook(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Filter changes are synced so that clients see the new power and filter set.
            sync();
        }
    };

    public ItemStackHandler getFilterBooks() {
        return filterBooks;
    }

    /**
     * Shelf 2, for example, checks filter slots 12 through 17. Any non-empty stack counts, whether
     * or not it is still a valid filter.
     */
    public boolean hasFilterBooks(int shelf) {
        for (int book = 0; book < 6; ++book) {
            if (!filterBooks.getStackInSlot(shelf * 6 + book).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    public int filterCount() {
        int count = 0;
        for (int i = 0; i < filterBooks.getSlots(); ++i) {
            // Both conditions are checked again for each slot, so a stored book counts only while
            // its shelf is still a filtering shelf and the book is still a filter book.
            if (EnchantingShelfCompat.isFilteringShelf(bookshelves.getStackInSlot(i / 6))
                    && EnchantingShelfCompat.isFilterBook(filterBooks.getStackInSlot(i))) {
                ++count;
            }
        }

        return count;
    }

    public Set<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> filterEnchantments() {
        Set<Holder<Enchantment>> result = new HashSet<>();

        for (int i = 0; i < filterBooks.getSlots(); ++i) {
            if (EnchantingShelfCompat.isFilteringShelf(bookshelves.getStackInSlot(i / 6))
                    && EnchantingShelfCompat.isFilterBook(filterBooks.getStackInSlot(i))) {
                // Collects the union of the enchantments on every counted filter book; the set
                // merges duplicates across books.
                result.addAll(EnchantmentHelper.getEnchantmentsForCrafting(filterBooks.getStackInSlot(i)).keySet());
            }
        }

        return result;
    }

    /**
     * Holds a copy made in setLapis, so later changes to the caller's stack do not reach it.
     */
    private ItemStack lapis = ItemStack.EMPTY;

    private final ItemStackHandler bookshelves = new ItemStackHandler(BOOKSHELF_SLOTS) {
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // While the shelf has filter books, this extracts nothing, so its filters cannot be
            // left under a missing shelf.
            return hasFilterBooks(slot) ? ItemStack.EMPTY : super.extractItem(slot, amount, simulate);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Insertion is blocked as well while filters are present, and the shelf is checked
            // against this table's level and position.
            return !hasFilterBooks(slot) && EnchantingShelfCompat.isValidShelf(stack, level, worldPosition);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            sync();
        }
    };

    public GoauldEnchantingTableBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.GOAULD_ENCHANTING_TABLE.get(), pos, blockState);
    }

    public ItemStackHandler getBookshelves() {
        return bookshelves;
    }

    public float getEnchantingPower() {
        // With no level there is nothing to check shelves against, so power is 0.
        if (level == null) {
            return 0;
        }

        float power = 0;
        for (int i = 0; i < BOOKSHELF_SLOTS; ++i) {
            power += EnchantingShelfCompat.getShelfPower(bookshelves.getStackInSlot(i), level, worldPosition);
        }

        // Each counted filter book adds 1 power; shelves worth 10 in total with 3 filter books
        // give 13.
        return power + filterCount();
    }

    public ItemStack getLapis() {
        return lapis;
    }

    public void setLapis(ItemStack stack) {
        lapis = stack.copy();
        sync();
    }

    public EnchantingShelfCompat.ShelfStats getApothicStats() {
        if (level == null) {
            return EnchantingShelfCompat.ShelfStats.ZERO;
        }

        float eterna = 0;
        float quanta = 0;
        float arcana = 0;

        for (int i = 0; i < BOOKSHELF_SLOTS; ++i) {
            EnchantingShelfCompat.ShelfStats stats = EnchantingShelfCompat.getShelfStats(
                    bookshelves.getStackInSlot(i),
                    level,
                    worldPosition
            );
            eterna += stats.eterna();
            quanta += stats.quanta();
            arcana += stats.arcana();
        }

        // The filter count is added to eterna and arcana but not to quanta; for example, 2 filter
        // books add 2 to each of those two.
        return new EnchantingShelfCompat.ShelfStats(eterna + filterCount(), quanta, arcana + filterCount());
    }

    public int getBookshelfCount() {
        // Halves the power and rounds it: a power of 13 gives 6.5, which Math.round turns into 7.
        return Math.round(getEnchantingPower() / 2);
    }

    public SimpleContainer createDropContainer() {
        // The layout is slots 0 to 14 for shelves, slot 15 for lapis and slots 16 to 105 for the
        // 90 filter books (15 + 1 + 90 = 106).
        SimpleContainer drops = new SimpleContainer(BOOKSHELF_SLOTS + 1 + filterBooks.getSlots());
        for (int i = 0; i < BOOKSHELF_SLOTS; ++i) {
            drops.setItem(i, bookshelves.getStackInSlot(i));
        }

        drops.setItem(BOOKSHELF_SLOTS, lapis.copy());
        for (int i = 0; i < filterBooks.getSlots(); ++i) {
            drops.setItem(BOOKSHELF_SLOTS + 1 + i, filterBooks.getStackInSlot(i).copy());
        }

        return drops;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.sgjourney_mobs.goauld_bookshelves");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory playerInventory, Player player) {
        return new com.welbelix.sgjourney_mobs.menu.GoauldBookshelfMenu(containerId, playerInventory, this);
    }

    private void sync() {
        setChanged();
        // On the client only the dirty flag is set; block updates come from the server.
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("filterBooks", filterBooks.serializeNBT(registries));
        tag.put(BOOKSHELVES, bookshelves.serializeNBT(registries));
        if (!lapis.isEmpty()) {
            tag.put(LAPIS, lapis.save(registries));
        }
        super.saveAdditional(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key leaves that handler's current contents untouched, whereas lapis is reset
        // to empty when its key is absent.
        if (tag.contains("filterBooks")) {
            filterBooks.deserializeNBT(registries, tag.getCompound("filterBooks"));
        }
        lapis = tag.contains(LAPIS) ? ItemStack.parseOptional(registries, tag.getCompound(LAPIS)) : ItemStack.EMPTY;
        if (tag.contains(BOOKSHELVES)) {
            bookshelves.deserializeNBT(registries, tag.getCompound(BOOKSHELVES));
        }
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full save data so that client menus and screens see the shelves, filter books
        // and lapis.
        return saveWithoutMetadata(registries);
    }
}
