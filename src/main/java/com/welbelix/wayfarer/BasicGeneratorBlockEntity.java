/*
 * Runs a fuel-burning energy generator: slot 0 of the two-slot inventory takes anything with a
 * smelting burn time and slot 1 collects the fuel's crafting remainder. Each server tick, the
 * static tick method reads redstone to set the paused flag and asks GeneratorPower whether new
 * fuel is needed. It then generates, syncs the LIT block state and pushes stored energy into
 * neighbouring energy receivers, rotating the starting side. Energy can only leave through
 * IEnergyStorage, and GeneratorPower's energy, burn and total values are saved to NBT and sent to
 * the menu through ContainerData.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GeneratorPower;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class BasicGeneratorBlockEntity extends BlockEntity implements MenuProvider, IEnergyStorage {
    private static final int ENERGY_CAPACITY = 100_000;
    /**
     * Upper bound offered to one neighbour per push, so the six-side loop in tick moves at most 6
     * × 200 = 1200 per tick.
     */
    private static final int EXTRACT_PER_SIDE = 200;

    public final GeneratorPower power = new GeneratorPower();
    /**
     * Index into Direction.values() where the next push loop starts; it cycles 0..5 and only
     * advances on ticks that reach the loop.
     */
    private int firstSide;
    /**
     * Recomputed every tick from the redstone signal and shown to the menu through data slot 6.
     */
    private boolean paused;

    /**
     * isItemValid rejects every insert into slot 1, so startFuel fills the remainder slot with
     * setStackInSlot, which skips this check.
     */
    public final ItemStackHandler inventory = new ItemStackHandler(2) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == 0 && isFuel(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * An item counts as fuel only when it is non-empty and has a positive smelting burn time.
     */
    public static boolean isFuel(ItemStack stack) {
        return !stack.isEmpty() && stack.getBurnTime(RecipeType.SMELTING) > 0;
    }

    /**
     * Single-slot view of slot 0 for automation: items can be inserted but extractItem always
     * returns empty, so fuel cannot be pulled back out.
     */
    private final IItemHandler fuelHandler = new IItemHandler() {
        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { check(slot); return inventory.getStackInSlot(0); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean sim) { check(slot); return inventory.insertItem(0, stack, sim); }
        @Override public ItemStack extractItem(int slot, int amount, boolean sim) { check(slot); return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { check(slot); return inventory.getSlotLimit(0); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { check(slot); return isFuel(stack); }
    };

    /**
     * Single-slot view of slot 1: insertItem hands the whole stack back and isItemValid is false,
     * so this side only allows extraction.
     */
    private final IItemHandler remainderHandler = new IItemHandler() {
        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { check(slot); return inventory.getStackInSlot(1); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean sim) { check(slot); return stack; }
        @Override public ItemStack extractItem(int slot, int amount, boolean sim) { check(slot); return inventory.extractItem(1, amount, sim); }
        @Override public int getSlotLimit(int slot) { check(slot); return inventory.getSlotLimit(1); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { check(slot); return false; }
    };

    /**
     * Both views expose exactly one slot, so any index other than 0 is rejected.
     */
    private static void check(int slot) {
        if (slot != 0) throw new IndexOutOfBoundsException(slot);
    }

    /**
     * The bottom face gets the remainder view; every other face, and a null side, gets the fuel
     * view.
     */
    public IItemHandler items(Direction side) {
        return side == Direction.DOWN ? remainderHandler : fuelHandler;
    }

    public BasicGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(Wayfarer.GENERATOR_ENTITY.get(), pos, state);
    }

    /**
     * Checks that the remainder fits before anything is consumed, so a full or mismatched
     * remainder slot leaves the fuel untouched and returns false.
     */
    private boolean startFuel() {
        ItemStack fuel = inventory.getStackInSlot(0);
        if (!isFuel(fuel)) return false;
        ItemStack remainder = fuel.getCraftingRemainingItem();
        ItemStack existing = inventory.getStackInSlot(1);
        // && binds tighter than ||, so this blocks when there is a remainder and either slot 1
        // holds a different item or the sum exceeds the smaller of the slot limit and the
        // remainder's max stack size. Example: a lava bucket leaves an empty bucket (max stack
        // 16), so with 16 buckets already in slot 1, 16 + 1 > min(64, 16) and burning is refused.
        if (!remainder.isEmpty() && (!existing.isEmpty() &&
                !ItemStack.isSameItemSameComponents(existing, remainder) ||
                existing.getCount() + remainder.getCount() > Math.min(
                        inventory.getSlotLimit(1), remainder.getMaxStackSize()))) {
            return false;
        }
        // Burn time is read from the stack before one item is taken out of slot 0.
        int ticks = fuel.getBurnTime(RecipeType.SMELTING);
        inventory.extractItem(0, 1, false);
        if (!remainder.isEmpty()) {
            // An empty slot gets a copy of the remainder; otherwise a copy of the existing stack
            // grows by the remainder's count.
            ItemStack merged = existing.isEmpty() ? remainder.copy() :
                    existing.copyWithCount(existing.getCount() + remainder.getCount());
            inventory.setStackInSlot(1, merged);
        }
        power.ignite(ticks);
        setChanged();
        return true;
    }

    /**
     * Order matters: pause state first, then refuelling, then generation, so a freshly ignited
     * fuel can produce energy on the same tick.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, BasicGeneratorBlockEntity generator) {
        generator.paused = level.hasNeighborSignal(pos);
        if (generator.power.needsFuel(generator.paused)) generator.startFuel();
        boolean generating = generator.power.generate(generator.paused);
        if (generating) generator.setChanged();
        // The block state is written only when LIT actually changes; flag 2 sends the update to
        // clients without notifying neighbours.
        if (state.getValue(BlockStateProperties.LIT) != generating) {
            level.setBlock(pos, state.setValue(BlockStateProperties.LIT, generating), 2);
        }
        // Returns before the loop when nothing is stored, which also keeps firstSide from
        // advancing.
        if (generator.power.energy() <= 0) return;
        // Start from a different side each tick so output is shared evenly.
        var directions = Direction.values();
        for (int i = 0; i < directions.length; i++) {
            // A simulated extract gives the amount that can go to this side; once it drops to zero
            // the remaining sides are skipped.
            int available = generator.extractEnergy(EXTRACT_PER_SIDE, true);
            if (available <= 0) break;
            Direction direction = directions[(generator.firstSide + i) % directions.length];
            BlockPos targetPos = pos.relative(direction);
            // Neighbours in unloaded chunks are skipped, so pushing never loads a chunk.
            if (!level.hasChunkAt(targetPos)) continue;
            // The neighbour's capability is asked for on its face that touches this generator.
            IEnergyStorage target = level.getCapability(
                    Capabilities.EnergyStorage.BLOCK, targetPos, direction.getOpposite());
            if (target == null || !target.canReceive()) continue;
            // The reply is clamped to 0..available, so a receiver reporting a negative or
            // too-large amount cannot make the generator extract more than it offered.
            int accepted = Math.clamp(target.receiveEnergy(available, false), 0, available);
            generator.extractEnergy(accepted, false);
        }
        // Example: with firstSide 5 the next tick starts at index 0, so each of the six sides gets
        // first turn once every six pushing ticks.
        generator.firstSide = (generator.firstSide + 1) % 6;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        // Always refuses energy, matching canReceive returning false.
        return 0;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        // Extraction only happens on the server and once the entity has a level; elsewhere it
        // reports 0.
        if (level == null || level.isClientSide) return 0;
        // GeneratorPower decides the amount using the current game time; only a real, non-zero
        // extraction marks the entity dirty.
        int extracted = power.extract(maxExtract, simulate, level.getGameTime());
        if (extracted > 0 && !simulate) setChanged();
        return extracted;
    }

    @Override
    public int getEnergyStored() {
        return power.energy();
    }

    @Override
    public int getMaxEnergyStored() {
        return ENERGY_CAPACITY;
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return false;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // These keys must match the ones read back in loadAdditional.
        super.saveAdditional(tag, registries);
        tag.put("Inventory", inventory.serializeNBT(registries));
        tag.putInt("Energy", power.energy());
        tag.putInt("Burn", power.burn());
        tag.putInt("BurnTotal", power.total());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A copy of the saved compound gets its Size overwritten with the current slot count, so
        // older data cannot resize the two-slot handler, and the original tag is left unchanged.
        CompoundTag items = tag.getCompound("Inventory").copy();
        items.putInt("Size", inventory.getSlots());
        inventory.deserializeNBT(registries, items);
        // Missing keys read as 0 from getInt, so a tag without power data restores an empty, unlit
        // generator.
        power.restore(tag.getInt("Energy"), tag.getInt("Burn"), tag.getInt("BurnTotal"));
    }

    public void dropInventory() {
        if (level == null || level.isClientSide) return;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            // The slot is cleared before its stack is dropped so the item is not left both in the
            // inventory and in the world.
            inventory.setStackInSlot(slot, ItemStack.EMPTY);
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, stack);
        }
    }

    public Component getDisplayName() {
        return Component.translatable("block.sgjourney_mobs.basic_generator");
    }

    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new BasicGeneratorMenu(containerId, inventory, this);
    }

    // Each int value is exposed as a low and a high 16-bit half.
    public final ContainerData data = new ContainerData() {
        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public int get(int slot) {
            // Menu data values travel as 16-bit numbers, hence the split. Example: energy 100000 =
            // 65536 + 34464 gives slot 0 = 34464 and slot 1 = 1.
            return switch (slot) {
                case 0 -> power.energy() & 0xffff;
                case 1 -> power.energy() >>> 16;
                case 2 -> power.burn() & 0xffff;
                case 3 -> power.burn() >>> 16;
                case 4 -> power.total() & 0xffff;
                case 5 -> power.total() >>> 16;
                case 6 -> paused ? 1 : 0;
                default -> 0;
            };
        }

        // Writes from the client are ignored; every value is read from the server-side state.
        @Override
        public void set(int slot, int value) {
        }
    };
}
