/*
 * Keeps up to ten item stacks that a crafter shows above the table and mirrors them to clients.
 * Server code calls updateHologram to fill the slots and stopDisplaying to clear them; both copy
 * the state into the block entity and then call syncHologram. syncHologram sends a block update,
 * and clients read the slots back through getUpdateTag and loadAdditional. Only the crafter
 * recorded by the last update can clear the display.
 */
package com.welbelix.sgjourney_mobs.block_entities.crafting;

import com.welbelix.sgjourney_mobs.ModBlockEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class GoauldCraftingTableBlockEntity extends BlockEntity {
    public static final int DISPLAY_SLOT_COUNT = 10;

    /**
     * Always exactly DISPLAY_SLOT_COUNT entries; an empty slot holds ItemStack.EMPTY, never null.
     */
    private final NonNullList<ItemStack> hologramItems = NonNullList.withSize(DISPLAY_SLOT_COUNT, ItemStack.EMPTY);
    /**
     * Server-only owner of the current display; it is neither saved nor sent to clients.
     */
    @Nullable private UUID activeCrafter;

    public GoauldCraftingTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GOAULD_CRAFTING_TABLE.get(), pos, state);
    }

    /**
     * Any crafter may take over the display; the last caller becomes activeCrafter.
     */
    public void updateHologram(UUID crafter, List<ItemStack> displayedItems) {
        if (level == null || level.isClientSide()) return;
        activeCrafter = crafter;
        for (int slot = 0; slot < DISPLAY_SLOT_COUNT; slot++) {
            // A short list leaves the rest empty (three items fill slots 0 to 2, slots 3 to 9
            // become empty), and extra entries past ten are ignored; copies keep later edits to
            // the caller's stacks out of the display.
            ItemStack stack = slot < displayedItems.size() ? displayedItems.get(slot) : ItemStack.EMPTY;
            hologramItems.set(slot, stack.copy());
        }
        syncHologram();
    }

    public void stopDisplaying(UUID crafter) {
        // A late stop from a crafter who has since been replaced is ignored, so it can't wipe the
        // newer display.
        if (level == null || level.isClientSide() || !crafter.equals(activeCrafter)) return;
        activeCrafter = null;
        clearHologramItems();
        syncHologram();
    }

    public ItemStack getHologramItem(int slot) {
        if (slot < 0 || slot >= DISPLAY_SLOT_COUNT) return ItemStack.EMPTY;
        return hologramItems.get(slot);
    }

    private void clearHologramItems() {
        for (int slot = 0; slot < DISPLAY_SLOT_COUNT; slot++) {
            hologramItems.set(slot, ItemStack.EMPTY);
        }
    }

    private void syncHologram() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            // Passing the same old and new state only triggers a client resync; it makes clients
            // fetch getUpdatePacket, which carries getUpdateTag.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // saveAllItems skips empty slots, so clearing first stops emptied slots from keeping stale
        // stacks on the client.
        clearHologramItems();
        ContainerHelper.loadAllItems(tag, hologramItems, registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        ContainerHelper.saveAllItems(tag, hologramItems, registries);
        return tag;
    }
}
