/*
 * Runs a machine that turns an input chemical into an output chemical using recipes found through
 * MekanismBridge, spending naquadah fuel from a tank. The static tick drives everything on the
 * server: it refreshes the rate limit, moves contents between items and the tanks, checks the
 * redstone mode, runs process, and pushes output to the neighbouring block. Anything that changes
 * contents calls changed, which sets syncNeeded, and tick sends at most one client update every 10
 * game ticks. The status and operations fields record the outcome of the latest tick and are saved
 * and synced with the chemicals and fuel.
 */
package com.welbelix.sgjourney_mobs.neutron;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class NeutronBlockEntity extends BlockEntity {
    public static final long CHEMICAL_CAPACITY = 10_000;
    public static final int FUEL_CAPACITY = 10_000;
    public static final int FUEL_PER_WORK_TICK = 1;
    /**
     * Index 0 holds the input chemical and index 1 the output, both as opaque objects that only
     * MekanismBridge reads or resizes.
     */
    public final Object[] chemicals = new Object[]{MekanismBridge.empty(), MekanismBridge.empty()};
    /**
     * Per-face handlers are cached here; the unsided handler has its own field because EnumMap
     * rejects null keys.
     */
    private final Map<Direction, Object> handlers = new EnumMap<>(Direction.class);
    private Object unsidedHandler;

    public int status = 0;
    public int operations = 0;
    public int maximumRate = 64;
    public int redstoneMode = 0;

    private boolean syncNeeded;

    /**
     * Stays false until the first tick, so the rate is read at once instead of waiting for the
     * next 20-tick boundary.
     */
    private boolean rateLoaded;

    public final FluidTank fuel = new FluidTank(FUEL_CAPACITY, NeutronBlockEntity::validFuel) {
        @Override
        protected void onContentsChanged() {
            changed();
        }
    };
    /**
     * Slot 0 holds an item the input is filled from, slot 1 an item the output is drained into,
     * and slot 2 a fuel container; each slot holds one item.
     */
    public final ItemStackHandler inventory = new ItemStackHandler(3) {
        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            changed();
        }
    };

    public NeutronBlockEntity(BlockPos pos, BlockState state) {
        super(NeutronRegistration.ENTITY, pos, state);
    }

    /**
     * Only liquid naquadah from sgjourney, still or flowing, counts as fuel, and an empty stack
     * never does.
     */
    public static boolean validFuel(FluidStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(stack.getFluid());
        return id.getNamespace().equals("sgjourney")
                && (id.getPath().equals("liquid_naquadah") || id.getPath().equals("flowing_liquid_naquadah"));
    }

    public void changed() {
        setChanged();
        syncNeeded = true;
    }

    public Direction inputFace() {
        // Input and output sit on the two sides beside the front: a block facing north takes input
        // from the east and sends output to the west.
        return getBlockState().getValue(NeutronBlock.FACING).getClockWise();
    }

    public Direction outputFace() {
        return getBlockState().getValue(NeutronBlock.FACING).getCounterClockWise();
    }

    public boolean inputSide(Direction side) {
        return side == null || side == inputFace();
    }

    public boolean outputSide(Direction side) {
        return side == null || side == outputFace();
    }

    public Object chemicalHandler(Direction side) {
        // Faces that are neither input nor output get no handler, while a null side passes both
        // checks and gets the shared unsided handler.
        if (!inputSide(side) && !outputSide(side)) {
            return null;
        }
        if (side == null) {
            if (unsidedHandler == null) {
                unsidedHandler = MekanismBridge.handler(this, null);
            }
            return unsidedHandler;
        }
        return handlers.computeIfAbsent(side, face -> MekanismBridge.handler(this, face));
    }

    public boolean accepts(Object stack) {
        // An empty stack is always accepted; otherwise some recipe must take it, and with no level
        // there are no recipes to ask.
        if (MekanismBridge.amount(stack) == 0) {
            return true;
        }
        if (level == null) {
            return false;
        }
        for (RecipeHolder<?> recipe : MekanismBridge.recipes(level)) {
            if (MekanismBridge.accepts(recipe.value(), stack)) {
                return true;
            }
        }
        return false;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, NeutronBlockEntity be) {
        if (level.isClientSide()) {
            return;
        }
        int previousStatus = be.status;
        int previousOps = be.operations;
        // Operations is reset every tick, so the LIT check below only reflects work done in this
        // tick.
        be.operations = 0;
        try {
            if (!be.rateLoaded || level.getGameTime() % 20 == 0) {
                be.maximumRate = MekanismBridge.rate();
                be.rateLoaded = true;
            }
            // Work on item slots runs every fifth tick. Copies are handed to the bridge, and a
            // slot is written back only when the bridge reports a change.
            if (level.getGameTime() % 5 == 0) {
                ItemStack in = be.inventory.getStackInSlot(0).copy();
                if (!in.isEmpty() && MekanismBridge.fillFromItem(be, in)) {
                    be.inventory.setStackInSlot(0, in);
                }
                ItemStack out = be.inventory.getStackInSlot(1).copy();
                if (!out.isEmpty() && MekanismBridge.drainToItem(be, out)) {
                    be.inventory.setStackInSlot(1, out);
                }
                be.fillFuelFromItem();
            }
            boolean powered = level.hasNeighborSignal(pos);
            // Mode 1 runs only with a redstone signal and mode 2 only without one; mode 0 ignores
            // redstone. A blocked machine reports status 4.
            if ((be.redstoneMode == 1 && !powered) || (be.redstoneMode == 2 && powered)) {
                be.status = 4;
            } else {
                be.process();
            }
            if (MekanismBridge.amount(be.chemicals[1]) > 0) {
                Direction side = be.outputFace();
                BlockPos adjacent = pos.relative(side);
                // The neighbour is only queried when its chunk is loaded, so pushing output never
                // forces a chunk to load. Its capability is looked up from the side facing this
                // block.
                if (level.hasChunkAt(adjacent)) {
                    Object target = level.getCapability(
                            MekanismBridge.blockCapability, adjacent, side.getOpposite());
                    if (target != null) {
                        MekanismBridge.sendOutput(be, target);
                    }
                }
            }
        } catch (RuntimeException ex) {
            be.status = 5;
            // Status 5 persists across failing ticks, so a repeating exception is logged once when
            // the machine first pauses, not on every tick.
            if (previousStatus != 5) {
                SGJourneyMobs.LOGGER.error("Goa'uld Neutron Activator paused at {}", pos, ex);
            }
        }
        boolean active = be.operations > 0;
        // The block state is rewritten only when the lit flag actually changes, which avoids a
        // block update on every tick.
        if (state.getValue(NeutronBlock.LIT) != active) {
            level.setBlock(pos, state.setValue(NeutronBlock.LIT, active), 3);
        }
        if (previousStatus != be.status || previousOps != be.operations) {
            be.syncNeeded = true;
        }
        // A pending sync waits for a game time divisible by 10, which caps client updates at two
        // per second.
        if (be.syncNeeded && level.getGameTime() % 10 == 0) {
            be.syncNeeded = false;
            level.sendBlockUpdated(pos, be.getBlockState(), be.getBlockState(), 3);
        }
    }

    private void process() {
        // Status codes set here: 0 means too little input, 1 no matching recipe or an empty
        // product, 3 output blocked, 2 no fuel, and 6 running.
        if (MekanismBridge.amount(chemicals[0]) == 0) {
            status = 0;
            return;
        }
        Object recipe = null;
        for (RecipeHolder<?> holder : MekanismBridge.recipes(level)) {
            if (MekanismBridge.accepts(holder.value(), chemicals[0])) {
                recipe = holder.value();
                break;
            }
        }
        if (recipe == null) {
            status = 1;
            return;
        }
        long needed = MekanismBridge.needed(recipe, chemicals[0]);
        // Less input than a single recipe needs is reported as status 0, the same as an empty
        // input.
        if (needed <= 0 || MekanismBridge.amount(chemicals[0]) < needed) {
            status = 0;
            return;
        }
        Object out = MekanismBridge.output(recipe, MekanismBridge.sized(chemicals[0], needed));
        long produced = MekanismBridge.amount(out);
        if (produced <= 0) {
            status = 1;
            return;
        }
        long stored = MekanismBridge.amount(chemicals[1]);
        // The output tank holds one chemical at a time, so a different product stored there blocks
        // the machine with status 3.
        if (stored > 0 && !MekanismBridge.same(chemicals[1], out)) {
            status = 3;
            return;
        }
        // Batches are limited by the rate, by available input and by free output space. For
        // example, with 500 input, 10 needed, 9,000 stored, 20 produced and a rate of 64, the
        // limits are min(64, 50, 50) = 50.
        long count = Math.min(maximumRate, Math.min(MekanismBridge.amount(chemicals[0]) / needed, (CHEMICAL_CAPACITY - stored) / produced));
        if (count <= 0) {
            status = 3;
            return;
        }
        // Fuel is checked only after a batch is known to fit, and a whole batch costs one fuel
        // unit, however large the count.
        if (fuel.getFluidAmount() < FUEL_PER_WORK_TICK) {
            status = 2;
            return;
        }
        // Continuing the example: the input drops to 500 - 10 * 50 = 0 and the output rises to
        // 9,000 + 20 * 50 = 10,000.
        Object nextIn = MekanismBridge.sized(chemicals[0], MekanismBridge.amount(chemicals[0]) - needed * count);
        Object nextOut = MekanismBridge.sized(out, stored + produced * count);
        chemicals[0] = nextIn;
        chemicals[1] = nextOut;
        fuel.drain(FUEL_PER_WORK_TICK, IFluidHandler.FluidAction.EXECUTE);
        operations = (int) count;
        status = 6;
        changed();
    }

    private void fillFuelFromItem() {
        ItemStack stack = inventory.getStackInSlot(2);
        if (stack.isEmpty()) {
            return;
        }
        // The drain runs on a copy, so the real slot is only replaced after fluid has actually
        // moved.
        ItemStack copy = stack.copy();
        IFluidHandlerItem handler = copy.getCapability(Capabilities.FluidHandler.ITEM);
        if (handler == null) {
            return;
        }
        // Only the first tank holding valid fuel is used. The method returns after it whether or
        // not anything moved.
        for (int i = 0; i < handler.getTanks(); i++) {
            FluidStack available = handler.getFluidInTank(i);
            if (!validFuel(available)) {
                continue;
            }
            int n = fuel.fill(available, IFluidHandler.FluidAction.SIMULATE);
            if (n <= 0) {
                return;
            }
            FluidStack requested = available.copyWithAmount(n);
            FluidStack simulated = handler.drain(requested, IFluidHandler.FluidAction.SIMULATE);
            // The simulated drain may return less than was asked for, so the tank must also accept
            // exactly that amount before anything is executed.
            if (simulated.isEmpty() || fuel.fill(simulated, IFluidHandler.FluidAction.SIMULATE) != simulated.getAmount()) {
                return;
            }
            FluidStack drained = handler.drain(simulated, IFluidHandler.FluidAction.EXECUTE);
            if (!drained.isEmpty()) {
                fuel.fill(drained, IFluidHandler.FluidAction.EXECUTE);
                // The emptied container from the handler replaces the slot item, for example a
                // used bucket.
                inventory.setStackInSlot(2, handler.getContainer());
            }
            return;
        }
    }

    /**
     * The inventory is left out of this tag, so client updates built from it carry only the
     * machine state, while saves add the inventory separately.
     */
    private CompoundTag machineTag(HolderLookup.Provider provider) {
        CompoundTag t = new CompoundTag();
        t.put("input", MekanismBridge.save(chemicals[0], provider));
        t.put("output", MekanismBridge.save(chemicals[1], provider));
        t.put("fuel", fuel.writeToNBT(provider, new CompoundTag()));
        t.putInt("status", status);
        t.putInt("operations", operations);
        t.putInt("rate", maximumRate);
        t.putInt("redstone", redstoneMode);
        return t;
    }

    @Override
    protected void saveAdditional(CompoundTag t, HolderLookup.Provider provider) {
        super.saveAdditional(t, provider);
        t.merge(machineTag(provider));
        t.put("inventory", inventory.serializeNBT(provider));
    }

    @Override
    protected void loadAdditional(CompoundTag t, HolderLookup.Provider provider) {
        super.loadAdditional(t, provider);
        chemicals[0] = MekanismBridge.load(t.getCompound("input"), provider);
        chemicals[1] = MekanismBridge.load(t.getCompound("output"), provider);
        for (int i = 0; i < 2; i++) {
            // Loaded chemical amounts are capped at CHEMICAL_CAPACITY, so a save with too much in
            // a tank cannot overfill it.
            chemicals[i] = MekanismBridge.sized(chemicals[i], Math.min(CHEMICAL_CAPACITY, MekanismBridge.amount(chemicals[i])));
        }
        fuel.readFromNBT(provider, t.getCompound("fuel"));
        // Fuel that is no longer valid is thrown away, and fuel above FUEL_CAPACITY is cut back to
        // the limit.
        if (!fuel.isEmpty() && !validFuel(fuel.getFluid())) {
            fuel.setFluid(FluidStack.EMPTY);
        }
        if (fuel.getFluidAmount() > FUEL_CAPACITY) {
            fuel.setFluid(fuel.getFluid().copyWithAmount(FUEL_CAPACITY));
        }
        status = t.getInt("status");
        operations = t.getInt("operations");
        // A missing rate defaults to 64, and every rate is clamped to 1..1024; the redstone mode
        // is clamped to 0..2.
        maximumRate = Math.max(1, Math.min(1024, t.contains("rate") ? t.getInt("rate") : 64));
        redstoneMode = Math.max(0, Math.min(2, t.getInt("redstone")));
        if (t.contains("inventory")) {
            inventory.deserializeNBT(provider, t.getCompound("inventory"));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        return machineTag(provider);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
