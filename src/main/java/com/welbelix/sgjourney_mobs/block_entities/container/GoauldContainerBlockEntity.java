/*
 * A 27-slot chest-like block entity that can join a partner to act as one double container. It
 * counts the players viewing it and animates a lid on the client. On the server, startOpen and
 * stopOpen change the viewer count and broadcast it as block event 1. triggerEvent stores that
 * count on clients, and clientTick moves openProgress toward open or closed by 0.1 per tick, which
 * getRenderProgress interpolates and eases. While a loot table is pending, only the loot table
 * reference is saved and loaded instead of the items. removeStructure clears the companion part
 * blocks in the 2x2 footprint.
 */
package com.welbelix.sgjourney_mobs.block_entities.container;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.blocks.container.GoauldContainerBlock;
import com.welbelix.sgjourney_mobs.blocks.container.GoauldContainerPartBlock;
import com.welbelix.sgjourney_mobs.menu.GoauldContainerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public class GoauldContainerBlockEntity extends RandomizableContainerBlockEntity {
    public static final int SLOT_COUNT = 27;

    /**
     * The list is replaced wholesale on load and through setItems, so nothing should hold on to an
     * old reference to it.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    private int viewers;
    /**
     * openProgress runs from 0 (closed) to 1 (open). previousOpenProgress holds the value from the
     * previous tick so rendering can interpolate between ticks.
     */
    private float openProgress;
    private float previousOpenProgress;

    public GoauldContainerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GOAULD_CONTAINER.get(), pos, state);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The list is reset to empty before loading, so slots missing from the tag end up empty
        // instead of keeping old stacks. If the tag carries a loot table, no items are read from
        // it.
        this.items = NonNullList.withSize(this.getContainerSize(), ItemStack.EMPTY);
        if (!this.tryLoadLootTable(tag)) {
            ContainerHelper.loadAllItems(tag, this.items, registries);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!this.trySaveLootTable(tag)) {
            ContainerHelper.saveAllItems(tag, this.items, registries);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, GoauldContainerBlockEntity blockEntity) {
        blockEntity.previousOpenProgress = blockEntity.openProgress;
        // At 0.1 per tick, the lid takes 10 ticks to go from fully closed to fully open, and the
        // same to close.
        blockEntity.openProgress = Mth.clamp(blockEntity.openProgress + (blockEntity.viewers > 0 ? 0.1F : -0.1F), 0.0F, 1.0F);
    }

    public void openFor(Player player) {
        // Menus open only on the server and only for a ServerPlayer. The buffer carries the block
        // position to the client's copy of the menu.
        if (this.level == null || this.level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        serverPlayer.openMenu(this, buffer -> buffer.writeBlockPos(this.worldPosition));
    }

    public Container combinedContainer() {
        if (this.level == null) {
            return this;
        }

        // The LEFT half is always placed first in the CompoundContainer. This keeps slot order the
        // same whichever half was clicked: the left block's 27 slots, then the right block's 27.
        GoauldContainerBlockEntity other = GoauldContainerBlock.partner(this.level, this.worldPosition, this.getBlockState());
        if (other == null) {
            return this;
        }
        return this.getBlockState().getValue(GoauldContainerBlock.TYPE) == ChestType.LEFT
                ? new CompoundContainer(this, other)
                : new CompoundContainer(other, this);
    }

    public int redstoneSignal() {
        // The comparator signal is computed over the combined container, so both halves of a pair
        // report the same fill level.
        return AbstractContainerMenu.getRedstoneSignalFromContainer(this.combinedContainer());
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return this.items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.sgjourney_mobs.goauld_container");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        // A paired container gives the menu all 54 slots. A lone one gives only its own 27.
        return new GoauldContainerMenu(id, inventory, this.combinedContainer());
    }

    @Override
    public void startOpen(Player player) {
        // Spectators are not counted, so they never make the lid open.
        if (!player.isSpectator()) {
            this.viewers++;
            this.sync();
        }
    }

    @Override
    public void stopOpen(Player player) {
        if (!player.isSpectator()) {
            // The count is floored at 0, so an unmatched stopOpen cannot push it negative.
            this.viewers = Math.max(0, this.viewers - 1);
            this.sync();
        }
    }

    private void sync() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        // Block event id 1 carries the viewer count as its value, and triggerEvent applies it on
        // the receiving side.
        this.level.blockEvent(this.worldPosition, this.getBlockState().getBlock(), 1, this.viewers);
    }

    @Override
    public boolean triggerEvent(int id, int value) {
        // Only id 1 is handled here; every other id falls through to the superclass.
        if (id == 1) {
            this.viewers = value;
            return true;
        }
        return super.triggerEvent(id, value);
    }

    public float getRenderProgress(float partial) {
        // The tick values are interpolated by partialTick, then eased with 1-(1-p)². For example,
        // p = 0.5 renders as 0.75, so the lid moves quickly at first and slows near the end.
        float progress = Mth.lerp(partial, this.previousOpenProgress, this.openProgress);
        return 1.0F - (1.0F - progress) * (1.0F - progress);
    }

    public boolean isDismantling() {
        return false;
    }

    public void removeStructure() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        Direction facing = this.getBlockState().getValue(GoauldContainerBlock.FACING);
        // This walks a 2x2 grid: x steps clockwise of the facing by 0..1, and y goes up by 0..1.
        // It skips its own position and only replaces GoauldContainerPartBlock cells, so unrelated
        // blocks in the footprint are left alone.
        for (int y = 0; y <= 1; y++) {
            for (int x = 0; x <= 1; x++) {
                BlockPos target = this.worldPosition.relative(facing.getClockWise(), x).above(y);
                if (!target.equals(this.worldPosition) && this.level.getBlockState(target).getBlock() instanceof GoauldContainerPartBlock) {
                    this.level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }
}
