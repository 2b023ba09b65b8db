/*
 * Runs a powered crushing machine. Each server tick it pulls crushable dropped items from the box
 * above into its input slot and, every tenth game tick, damages living creatures standing there.
 * Once enough ticks of stored energy have been spent on one input item, it turns that item into
 * outputs. Recipes come from the crushing recipe type registered under "create" when that type
 * exists, read through reflection, with a small fixed table of vanilla blocks as fallback.
 * serverTick, the inventory callbacks, the menu and external handlers all share the item handler,
 * the progress counter and the energy total.
 */
package com.welbelix.sgjourney_mobs.crusher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.RangedWrapper;

import org.jetbrains.annotations.Nullable;

public final class GoauldCrusherBlockEntity extends BlockEntity implements MenuProvider, IEnergyStorage {
    public static final int INPUT_SLOT = 0;
    /**
     * Slot 0 is the input and slots 1 to 7 hold outputs, so there are seven output slots in all.
     */
    public static final int FIRST_OUTPUT = 1;
    public static final int SLOT_COUNT = 8;
    public static final int ENERGY_CAPACITY = 10_000_000;
    /**
     * Spent once per working tick and once per creature hit. At the default 200 ticks a crush
     * costs 400,000, so a full buffer covers 25 default jobs.
     */
    public static final int ENERGY_PER_TICK = 2_000;
    /**
     * Upper bound for a single receiveEnergy call.
     */
    public static final int MAX_RECEIVE = 200_000;
    public static final int DEFAULT_TIME = 200;

    /**
     * Looked up in the registry on each findJob call; when no such type is registered, only the
     * vanilla table applies.
     */
    private static final ResourceLocation CREATE_CRUSHING = ResourceLocation.fromNamespaceAndPath("create", "crushing");

    private int energy;
    /**
     * Ticks of work spent on the current input; serverTick finishes the job when this reaches
     * maxProgress.
     */
    private int progress;
    /**
     * Duration of the current job, at least 1 once a job is found, and reset to DEFAULT_TIME when
     * there is none.
     */
    private int maxProgress = DEFAULT_TIME;
    /**
     * Mirrors the block's LIT property so setActive can skip repeated updates; it is not saved.
     */
    private boolean active;

    // Only the input slot accepts items, and only those the crusher can process.
    private final ItemStackHandler inventory = new ItemStackHandler(SLOT_COUNT) {
        // Copy of the last input stack seen, compared with the new one to tell a top-up from a
        // different item.
        private ItemStack crushing = ItemStack.EMPTY;

        // Runs after the handler's contents are deserialized, so a reloaded input already counts
        // as the item being crushed and its saved progress survives the first change check.
        @Override
        protected void onLoad() {
            crushing = getStackInSlot(INPUT_SLOT).copy();
        }

        // findJob returns null while level is unset, so the level check lets any non-empty stack
        // into the input slot before the entity is in a world.
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == INPUT_SLOT && !stack.isEmpty()
                    && (level == null || findJob(stack) != null);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // A different input, or an emptied slot, restarts progress from zero. Topping it up
            // keeps progress.
            if (slot == INPUT_SLOT) {
                ItemStack input = getStackInSlot(INPUT_SLOT);
                if (!ItemStack.isSameItemSameComponents(input, crushing)) {
                    progress = 0;
                }
                crushing = input.copy();
            }
            // Every slot change, outputs included, marks the block entity dirty so it gets saved.
            setChanged();
        }
    };

    /**
     * External handler covering only slot 0, the range end being exclusive.
     */
    private final net.neoforged.neoforge.items.IItemHandler inputHandler = new RangedWrapper(inventory, INPUT_SLOT, FIRST_OUTPUT);
    /**
     * External handler covering slots 1 to 7, the outputs.
     */
    private final net.neoforged.neoforge.items.IItemHandler outputHandler = new RangedWrapper(inventory, FIRST_OUTPUT, SLOT_COUNT);

    public GoauldCrusherBlockEntity(BlockPos pos, BlockState state) {
        super(GoauldCrusherRegistration.BLOCK_ENTITY, pos, state);
    }

    /**
     * Intake and creature damage run before the job lookup, so an item pulled in this tick can be
     * worked on at once. Without a job, progress and duration reset and the block goes dark. If
     * results lack room or energy is short, work pauses without losing progress.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, GoauldCrusherBlockEntity machine) {
        machine.collectItemsAbove();
        machine.crushCreaturesAbove();
        ItemStack input = machine.inventory.getStackInSlot(INPUT_SLOT);
        CrushJob job = machine.findJob(input);
        if (job == null) {
            machine.progress = 0;
            machine.maxProgress = DEFAULT_TIME;
            machine.setActive(false);
            return;
        }
        // Recomputed every tick, so the duration follows whatever job the current input maps to;
        // Math.max guards against a zero or negative duration.
        machine.maxProgress = Math.max(1, job.duration());
        // possibleResults lists every result the recipe can give, so this asks for room for all of
        // them at once, including ones that may not be rolled.
        if (!machine.canFit(job.possibleResults()) || machine.energy < ENERGY_PER_TICK) {
            machine.setActive(false);
            return;
        }
        machine.energy -= ENERGY_PER_TICK;
        machine.progress++;
        machine.setActive(true);
        machine.setChanged();
        // Example: with maxProgress 200, the 200th powered tick is the first to fall through to
        // the finish.
        if (machine.progress < machine.maxProgress) {
            return;
        }
        // The actual outputs are drawn only now; a failed reflective call yields null.
        List<ItemStack> rolled = job.roll(level);
        if (rolled == null || !machine.canFit(rolled)) {
            // Holding one below the end means the next powered tick reaches maxProgress again and
            // retries the roll, spending one tick of energy per attempt.
            machine.progress = machine.maxProgress - 1;
            machine.setActive(false);
            return;
        }
        // Taking from the input resets progress through onContentsChanged only when the slot
        // empties, so progress is also set to zero below.
        machine.inventory.extractItem(INPUT_SLOT, 1, false);
        // canFit passed for this exact list, and insertOutputs places stacks the same way, so all
        // of it lands.
        machine.insertOutputs(rolled);
        machine.progress = 0;
        machine.setChanged();
    }

    /**
     * Maps an input to a CrushJob or null. A matching crushing recipe is read through three public
     * methods found by reflection. Its rollable results become possibleResults, a duration that is
     * not positive falls back to DEFAULT_TIME, and the roll method is wrapped in a Roller that
     * uses the level's random source at finish time. If the type is registered but no recipe
     * matches, the vanilla table is tried. A matched recipe with no results or unusable methods
     * yields null instead.
     */
    @Nullable
    private CrushJob findJob(ItemStack input) {
        if (level == null || input.isEmpty()) {
            return null;
        }
        Optional<? extends RecipeType<?>> optionalCrushingType = BuiltInRegistries.RECIPE_TYPE.getOptional(CREATE_CRUSHING);
        if (optionalCrushingType.isPresent()) {
            @SuppressWarnings("unchecked")
            Optional<net.minecraft.world.item.crafting.RecipeHolder<Recipe<net.minecraft.world.item.crafting.SingleRecipeInput>>> recipe = level.getRecipeManager()
                    .getRecipeFor((RecipeType<Recipe<net.minecraft.world.item.crafting.SingleRecipeInput>>) (RecipeType<?>) optionalCrushingType.get(),
                            new net.minecraft.world.item.crafting.SingleRecipeInput(input), level);
            if (recipe.isPresent()) {
                Recipe<?> value = recipe.get().value();
                try {
                    Method rollableResults = value.getClass().getMethod("getRollableResultsAsItemStacks");
                    Method rollResults = value.getClass().getMethod("rollResults", RandomSource.class);
                    Method processingDuration = value.getClass().getMethod("getProcessingDuration");
                    List<ItemStack> possible = stacks(rollableResults.invoke(value));
                    if (possible.isEmpty()) {
                        return null;
                    }
                    int duration = (int) processingDuration.invoke(value);
                    return new CrushJob(duration > 0 ? duration : DEFAULT_TIME, possible, world -> {
                        try {
                            return stacks(rollResults.invoke(value, world.random));
                        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                            return null;
                        }
                    });
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                    // Recipe methods missing or results of an unexpected shape; treat as no job.
                    return null;
                }
            }
        }

        // Fixed fallback: cobblestone to gravel, gravel to sand, stone to cobblestone, and each
        // iron, gold or copper ore, plain or deepslate, to two of its raw item.
        ItemStack vanillaOutput = ItemStack.EMPTY;
        if (input.is(Blocks.COBBLESTONE.asItem())) {
            vanillaOutput = new ItemStack(Blocks.GRAVEL);
        } else if (input.is(Blocks.GRAVEL.asItem())) {
            vanillaOutput = new ItemStack(Blocks.SAND);
        } else if (input.is(Blocks.STONE.asItem())) {
            vanillaOutput = new ItemStack(Blocks.COBBLESTONE);
        } else if (input.is(Blocks.IRON_ORE.asItem()) || input.is(Blocks.DEEPSLATE_IRON_ORE.asItem())) {
            vanillaOutput = new ItemStack(Items.RAW_IRON, 2);
        } else if (input.is(Blocks.GOLD_ORE.asItem()) || input.is(Blocks.DEEPSLATE_GOLD_ORE.asItem())) {
            vanillaOutput = new ItemStack(Items.RAW_GOLD, 2);
        } else if (input.is(Blocks.COPPER_ORE.asItem()) || input.is(Blocks.DEEPSLATE_COPPER_ORE.asItem())) {
            vanillaOutput = new ItemStack(Items.RAW_COPPER, 2);
        }
        if (vanillaOutput.isEmpty()) {
            return null;
        }
        ItemStack output = vanillaOutput;
        // Each roll hands out a fresh copy, so callers never share the stack held by the job.
        return new CrushJob(DEFAULT_TIME, List.of(output), world -> List.of(output.copy()));
    }

    /**
     * A 0.6 by 0.6 footprint inset 0.2 from each side of the block, reaching from its top face
     * 0.45 blocks upward.
     */
    private AABB intakeArea() {
        return new AABB(worldPosition.getX() + 0.2D, worldPosition.getY() + 1.0D, worldPosition.getZ() + 0.2D,
                worldPosition.getX() + 0.8D, worldPosition.getY() + 1.45D, worldPosition.getZ() + 0.8D);
    }

    /**
     * Moves dropped items that have a job into the input slot; entities holding items that cannot
     * be crushed are left alone.
     */
    private void collectItemsAbove() {
        if (level == null) {
            return;
        }
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, intakeArea())) {
            ItemStack stack = item.getItem();
            if (findJob(stack) == null) {
                continue;
            }
            // Offering a copy means the entity's own stack changes only through discard or setItem
            // below.
            ItemStack remainder = inventory.insertItem(INPUT_SLOT, stack.copy(), false);
            // If nothing was accepted, for instance because the input holds a different item or is
            // full, the entity stays as it is.
            if (remainder.getCount() == stack.getCount()) {
                continue;
            }
            if (remainder.isEmpty()) {
                item.discard();
            } else {
                item.setItem(remainder);
            }
        }
    }

    /**
     * Every tenth game tick, and only with at least one tick's worth of energy, each living entity
     * in the intake box takes 4 cramming damage for ENERGY_PER_TICK. Example: with 5,000 stored
     * and three creatures above, two are hit, leaving 1,000, and the loop stops before the third.
     */
    private void crushCreaturesAbove() {
        if (level == null || energy < ENERGY_PER_TICK || level.getGameTime() % 10L != 0L) {
            return;
        }
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, intakeArea())) {
            if (!living.isAlive()) {
                continue;
            }
            energy -= ENERGY_PER_TICK;
            living.hurt(level.damageSources().cramming(), 4.0F);
            setChanged();
            if (energy < ENERGY_PER_TICK) {
                break;
            }
        }
    }

    /**
     * Turns a reflective result into copied, non-empty item stacks. Any other shape throws
     * IllegalArgumentException, which both findJob and the Roller catch.
     */
    private static List<ItemStack> stacks(Object value) {
        if (!(value instanceof List<?> rawList)) {
            throw new IllegalArgumentException("Expected item results");
        }
        List<ItemStack> changed = new ArrayList<>();
        for (Object entry : rawList) {
            if (!(entry instanceof ItemStack stack)) {
                throw new IllegalArgumentException("Invalid item result");
            }
            if (!stack.isEmpty()) {
                changed.add(stack.copy());
            }
        }
        return changed;
    }

    /**
     * Simulates placing every result on copies of the output slots, leaving the inventory
     * untouched. Each result first tops up matching stacks to their stack limit, then claims empty
     * slots in order, and space used by earlier results is not offered to later ones. Example:
     * with 60 gravel in slot 1, a result of 10 gravel puts 4 there and 6 in the first empty slot.
     */
    private boolean canFit(List<ItemStack> results) {
        List<ItemStack> outputStacks = new ArrayList<>();
        for (int slot = FIRST_OUTPUT; slot < SLOT_COUNT; slot++) {
            outputStacks.add(inventory.getStackInSlot(slot).copy());
        }
        for (ItemStack result : results) {
            int remaining = result.getCount();
            for (int i = 0; i < outputStacks.size() && remaining > 0; i++) {
                ItemStack existing = outputStacks.get(i);
                if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, result)) {
                    int move = Math.min(remaining, existing.getMaxStackSize() - existing.getCount());
                    existing.grow(move);
                    remaining -= move;
                }
            }
            for (int i = 0; i < outputStacks.size() && remaining > 0; i++) {
                if (outputStacks.get(i).isEmpty()) {
                    int move = Math.min(remaining, result.getMaxStackSize());
                    outputStacks.set(i, result.copyWithCount(move));
                    remaining -= move;
                }
            }
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places results with the same two passes and slot order as canFit, so a list that canFit
     * accepted lands entirely. Each setStackInSlot goes through onContentsChanged, which marks the
     * entity dirty.
     */
    private void insertOutputs(List<ItemStack> results) {
        for (ItemStack result : results) {
            int remaining = result.getCount();
            for (int slot = FIRST_OUTPUT; slot < SLOT_COUNT && remaining > 0; slot++) {
                ItemStack existing = inventory.getStackInSlot(slot);
                if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, result)) {
                    int move = Math.min(remaining, existing.getMaxStackSize() - existing.getCount());
                    if (move > 0) {
                        // Growing a copy and setting it back routes the change through
                        // setStackInSlot and its callback, which growing in place would not.
                        ItemStack copy = existing.copy();
                        copy.grow(move);
                        inventory.setStackInSlot(slot, copy);
                        remaining -= move;
                    }
                }
            }
            for (int slot = FIRST_OUTPUT; slot < SLOT_COUNT && remaining > 0; slot++) {
                if (inventory.getStackInSlot(slot).isEmpty()) {
                    int move = Math.min(remaining, result.getMaxStackSize());
                    inventory.setStackInSlot(slot, result.copyWithCount(move));
                    remaining -= move;
                }
            }
        }
    }

    /**
     * Skips repeated calls with the same value, then on the server updates the block's LIT
     * property. Flag 3 updates neighbours and sends the change to clients.
     */
    private void setActive(boolean value) {
        if (active == value) {
            return;
        }
        active = value;
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            if (state.getValue(GoauldCrusherBlock.LIT) != value) {
                level.setBlock(worldPosition, state.setValue(GoauldCrusherBlock.LIT, value), 3);
            }
        }
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    /**
     * A null side gets every slot; the bottom face gets only the outputs, and every other face
     * only the input.
     */
    public net.neoforged.neoforge.items.IItemHandler getItemHandler(@Nullable Direction side) {
        if (side == null) {
            return inventory;
        }
        return side == Direction.DOWN ? outputHandler : inputHandler;
    }

    /**
     * The same receive-only storage serves every side.
     */
    public IEnergyStorage getEnergyHandler(@Nullable Direction side) {
        return this;
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    @Override
    public int receiveEnergy(int requested, boolean simulate) {
        int received = Math.max(0, Math.min(Math.min(MAX_RECEIVE, requested), ENERGY_CAPACITY - energy));
        if (received > 0 && !simulate) {
            energy += received;
            setChanged();
        }
        return received;
    }

    /**
     * Storage is receive-only: nothing can be taken out, matching canExtract.
     */
    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return 0;
    }

    @Override
    public int getEnergyStored() {
        return energy;
    }

    @Override
    public int getMaxEnergyStored() {
        return ENERGY_CAPACITY;
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    /**
     * Invalidating capabilities at this position makes neighbours that cached this entity's
     * handlers look them up again.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null) {
            level.invalidateCapabilities(worldPosition);
        }
    }

    /**
     * Invalidates before the superclass marks the entity removed.
     */
    @Override
    public void setRemoved() {
        if (level != null) {
            level.invalidateCapabilities(worldPosition);
        }
        super.setRemoved();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.sgjourney_mobs.goauld_crusher");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new GoauldCrusherMenu(containerId, playerInventory, this);
    }

    /**
     * The active flag is not written; loadAdditional sets it to false.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("inventory", inventory.serializeNBT(registries));
        tag.putInt("energy", energy);
        tag.putInt("progress", progress);
        tag.putInt("max_progress", maxProgress);
        super.saveAdditional(tag, registries);
    }

    /**
     * Clamps loaded values: energy to 0 through ENERGY_CAPACITY, progress to at least 0, and
     * maxProgress to at least 1, with DEFAULT_TIME when absent. Progress already at or past
     * maxProgress starts over at zero.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("inventory")) {
            inventory.deserializeNBT(registries, tag.getCompound("inventory"));
        }
        energy = Math.max(0, Math.min(ENERGY_CAPACITY, tag.getInt("energy")));
        progress = Math.max(0, tag.getInt("progress"));
        maxProgress = Math.max(1, tag.contains("max_progress") ? tag.getInt("max_progress") : DEFAULT_TIME);
        if (progress >= maxProgress) {
            progress = 0;
        }
        active = false;
    }

    /**
     * Produces the actual results when a job finishes, or null when the reflective call fails.
     */
    @FunctionalInterface
    private interface Roller {
        List<ItemStack> roll(Level level);
    }

    /**
     * serverTick checks room for possibleResults on every working tick; roller decides what is
     * actually inserted.
     */
    private record CrushJob(int duration, List<ItemStack> possibleResults, Roller roller) {
        List<ItemStack> roll(Level level) {
            return roller.roll(level);
        }
    }
}
