package com.welbelix.sgjourney_mobs.block_entities.anvil;

import com.welbelix.sgjourney_mobs.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Anvil that stores FE and spends it to repair tools. It is its own energy capability and only
 * accepts energy; the stored amount travels to clients for the anvil screen's bar.
 */
public class GoauldAnvilBlockEntity extends BlockEntity implements IEnergyStorage {
    public static final int CAPACITY = 1_000_000;
    /**
     * The least energy a repair needs, which is also when the screen enables its button.
     */
    public static final int MIN_REPAIR_ENERGY = 1_000;
    /**
     * FE per point of durability restored. For example, 5,000 FE mends 50 points.
     */
    public static final int ENERGY_PER_POINT = 100;
    private static final String ENERGY = "energy";

    private int energy;

    public GoauldAnvilBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GOAULD_ANVIL.get(), pos, state);
    }

    /**
     * Mends as much of the stack's damage as the stored energy pays for and returns the points
     * restored; 0 means nothing was done.
     */
    public int repairWithEnergy(ItemStack stack) {
        if (level == null || level.isClientSide() || energy < MIN_REPAIR_ENERGY
                || !stack.isDamageableItem() || stack.getDamageValue() <= 0) {
            return 0;
        }

        int repaired = Math.min(stack.getDamageValue(), energy / ENERGY_PER_POINT);
        if (repaired <= 0) {
            return 0;
        }
        stack.setDamageValue(stack.getDamageValue() - repaired);
        energy -= repaired * ENERGY_PER_POINT;
        sync();
        return repaired;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        int received = Mth.clamp(toReceive, 0, CAPACITY - energy);
        if (!simulate && received > 0) {
            energy += received;
            sync();
        }
        return received;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        return 0;
    }

    @Override
    public int getEnergyStored() {
        return energy;
    }

    @Override
    public int getMaxEnergyStored() {
        return CAPACITY;
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(ENERGY, energy);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clamped so an edited value cannot exceed the capacity.
        energy = Mth.clamp(tag.getInt(ENERGY), 0, CAPACITY);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client reads the stored energy for the anvil screen.
        return saveWithoutMetadata(registries);
    }
}
