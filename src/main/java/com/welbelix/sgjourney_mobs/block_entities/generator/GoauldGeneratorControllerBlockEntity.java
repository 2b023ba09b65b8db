/*
 * Controller block entity for a 5x5x5 generator multiblock built around its own block. On the
 * first server tick and every 21 ticks after, it tries up to nine cube placements around itself;
 * when one matches, it links the cube's ports and sets FORMED on its blocks. While formed and
 * enabled, each tick drains fuel from its tank in quarter-mB steps set by the reaction threshold
 * and adds energy. Ports pull that energy through extractEnergyForPort, capped per game tick.
 * Clients receive state through block update packets carrying the full save tag, and menus through
 * a ContainerData that splits large values into 16-bit halves.
 */
package com.welbelix.sgjourney_mobs.block_entities.generator;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.blocks.generator.GoauldGeneratorControllerBlock;
import com.welbelix.sgjourney_mobs.blocks.generator.GoauldGeneratorPartBlock;
import com.welbelix.sgjourney_mobs.blocks.generator.GoauldGeneratorPortBlock;
import com.welbelix.sgjourney_mobs.menu.GoauldGeneratorMenu;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

public class GoauldGeneratorControllerBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Edge length of the cube; the boundary tests treat indices 0 and 4 as its outer layer.
     */
    public static final int STRUCTURE_SIZE = 5;
    public static final int FUEL_CAPACITY = 64_000;
    /**
     * Stays below 2^31, so energy fits in an int and its high 16-bit half in the menu data stays
     * positive.
     */
    public static final int ENERGY_CAPACITY = 1_000_000_000;

    /**
     * Thresholds range from 1 to 99. At 99 the generator makes 9,900,000 energy per tick and burns
     * 99 quarter-mB, which is 24 mB plus 3 quarters carried over.
     */
    public static final int MIN_REACTION_THRESHOLD = 1;
    public static final int MAX_REACTION_THRESHOLD = 99;
    public static final int REACTION_THRESHOLD_STEP = 1;
    public static final int ENERGY_PER_THRESHOLD = 100_000;

    /**
     * Must match the indices 0 to 9 handled by the data object's get and set.
     */
    public static final int DATA_COUNT = 10;

    /**
     * Registry key of the only fluid the tank accepts and the fluid it is rebuilt with on load or
     * menu sync.
     */
    private static final ResourceLocation HEAVY_LIQUID_NAQUADAH = ResourceLocation.fromNamespaceAndPath("sgjourney", "heavy_liquid_naquadah");

    /**
     * NBT keys shared by saveAdditional and loadAdditional.
     */
    private static final String FUEL = "fuel";
    private static final String ENERGY = "energy";
    private static final String BURN_TICKS = "burn_ticks";
    private static final String FUEL_REMAINDER = "fuel_remainder";
    private static final String REACTION_THRESHOLD = "reaction_threshold";
    private static final String ENABLED = "enabled";
    private static final String FORMED = "formed";
    private static final String ACTIVE = "active";
    private static final String STRUCTURE_STATUS = "structure_status";
    private static final String STRUCTURE_MIN = "structure_min";

    /**
     * The filter rejects every fluid but heavy liquid naquadah. Every content change, including
     * the drain made while generating, calls sync.
     */
    private final FluidTank fuelTank = new FluidTank(FUEL_CAPACITY, GoauldGeneratorControllerBlockEntity::isHeavyLiquidNaquadah) {
        @Override
        protected void onContentsChanged() {
            sync();
        }
    };
    /**
     * Ports linked by the last successful validation; used to unlink ports that drop out and to
     * answer isPartPosition.
     */
    private final Set<BlockPos> linkedPorts = new HashSet<>();

    private int energy;
    private int burnTicks;
    /**
     * Leftover quarter-mB of fuel from earlier ticks, always 0 to 3 after a tick or a load.
     */
    private int fuelRemainder;
    private int reactionThreshold = MIN_REACTION_THRESHOLD;
    /**
     * Energy handed to ports during the game tick stored in extractionTick. Long.MIN_VALUE makes
     * the first extraction reset the counter.
     */
    private int extractedThisTick;
    private long extractionTick = Long.MIN_VALUE;

    private boolean formed;
    private boolean active;
    private boolean enabled = true;
    private @Nullable BlockPos structureMin;
    private StructureStatus structureStatus = StructureStatus.INCOMPLETE_SHELL;
    /**
     * Counts down to the next structure scan; starting at 0 makes the first tick scan at once.
     */
    private int validationTicker;

    // Energy and fuel are synced as separate low/high 16-bit halves.
    private final ContainerData data = new ContainerData() {
        // Example: energy 1,234,567 is 0x0012D687, so index 0 yields 54,919 (0xD687) and index 8
        // yields 18.
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> energy & 0xFFFF;
                case 1 -> fuelTank.getFluidAmount() & 0xFFFF;
                case 2 -> formed ? 1 : 0;
                case 3 -> active ? 1 : 0;
                case 4 -> enabled ? 1 : 0;
                case 5 -> burnTicks;
                case 6 -> structureStatus.ordinal();
                case 7 -> reactionThreshold;
                case 8 -> (energy >>> 16) & 0xFFFF;
                case 9 -> (fuelTank.getFluidAmount() >>> 16) & 0xFFFF;
                default -> 0;
            };
        }

        // Runs on the receiving side to rebuild values from halves. Each half arrives separately,
        // so a value can briefly combine a new half with an old one.
        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> energy = setLow16(energy, value);
                // Goes through setFuelAmount, so the result is clamped to the tank capacity and
                // rebuilt as heavy naquadah.
                case 1 -> setFuelAmount(setLow16(fuelTank.getFluidAmount(), value));
                case 2 -> formed = value != 0;
                case 3 -> active = value != 0;
                case 4 -> enabled = value != 0;
                case 5 -> burnTicks = value;
                case 6 -> structureStatus = StructureStatus.fromId(value);
                case 7 -> reactionThreshold = normalizeReactionThreshold(value);
                case 8 -> energy = setHigh16(energy, value);
                case 9 -> setFuelAmount(setHigh16(fuelTank.getFluidAmount(), value));
                default -> {}
            }
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public GoauldGeneratorControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GOAULD_GENERATOR_CONTROLLER.get(), pos, state);
    }

    /**
     * The 20 reset plus the post-decrement compare means ticker values 20 down to 0 take 21 ticks,
     * so validation runs on tick 1, tick 22, and so on.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, GoauldGeneratorControllerBlockEntity controller) {
        if (controller.validationTicker-- <= 0) {
            controller.validationTicker = 20;
            controller.validateStructure();
        }

        // Active is cleared every tick and set again only when this tick's generation succeeds, so
        // any skipped tick turns the generator off.
        boolean wasActive = controller.active;
        controller.active = false;
        controller.burnTicks = 0;

        if (controller.formed && controller.enabled) {
            int generationPerTick = controller.getGenerationPerTick();
            // Fuel is consumed in quarter-mB units; the leftover quarters carry over to the next tick.
            int fuelQuarterUnits = controller.fuelRemainder + controller.getFuelConsumptionQuarterUnits();
            int fuelToDrain = fuelQuarterUnits / 4;
            int nextFuelRemainder = fuelQuarterUnits % 4;
            boolean hasFuel = controller.fuelTank.getFluidAmount() > 0;
            // Written as a subtraction so the check cannot overflow. Generation is all or nothing,
            // so a nearly full buffer stops the whole tick instead of partly filling.
            boolean energyCanFit = generationPerTick > 0 && controller.energy <= ENERGY_CAPACITY - generationPerTick;

            // The simulated drain runs before the real one. The remainder is stored only on
            // success, so a failed tick keeps its earlier quarters.
            if (hasFuel && energyCanFit && controller.canConsumeFuelExactly(fuelToDrain) && controller.consumeFuelExactly(fuelToDrain)) {
                controller.fuelRemainder = nextFuelRemainder;
                controller.energy += generationPerTick;
                controller.active = true;
                controller.sync();
            }
        }

        // The block state is rewritten only when activity changed, which avoids a setBlock call
        // every tick.
        if (wasActive != controller.active) {
            controller.updateLitState();
            controller.sync();
        }
    }

    /**
     * Matches by registry key, so the check depends only on the fluid type, never on the amount or
     * components.
     */
    public static boolean isHeavyLiquidNaquadah(FluidStack stack) {
        return !stack.isEmpty() && HEAVY_LIQUID_NAQUADAH.equals(BuiltInRegistries.FLUID.getKey(stack.getFluid()));
    }

    /**
     * With 0 mB due this tick, a non-empty tank is enough. Otherwise the simulated drain must
     * return the full amount of the right fluid.
     */
    private boolean canConsumeFuelExactly(int amount) {
        if (amount <= 0) {
            return !fuelTank.isEmpty();
        }

        FluidStack simulated = fuelTank.drain(amount, IFluidHandler.FluidAction.SIMULATE);
        return simulated.getAmount() == amount && isHeavyLiquidNaquadah(simulated);
    }

    /**
     * Checks both the returned stack and the real change in the tank. A mismatch logs a warning
     * and returns false, which cancels the tick's generation.
     */
    private boolean consumeFuelExactly(int amount) {
        if (amount <= 0) {
            return !fuelTank.isEmpty();
        }

        int before = fuelTank.getFluidAmount();
        FluidStack drained = fuelTank.drain(amount, IFluidHandler.FluidAction.EXECUTE);
        int after = fuelTank.getFluidAmount();
        int actualDecrease = before - after;

        boolean exact = drained.getAmount() == amount
            && actualDecrease == amount
            && isHeavyLiquidNaquadah(drained);
        if (!exact) {
            SGJourneyMobs.LOGGER.warn(
                "Goa'uld generator at {} requested {} mB fuel, drain returned {} mB and tank changed by {} mB; generation cancelled for this tick",
                worldPosition,
                amount,
                drained.getAmount(),
                actualDecrease
            );
        }

        return exact;
    }

    /**
     * Example: original 0x00120000 with low 0xD687 gives 0x0012D687; bits above 16 in low are
     * dropped.
     */
    private static int setLow16(int original, int low) {
        return (original & 0xFFFF0000) | (low & 0xFFFF);
    }

    /**
     * Shifts the low 16 bits of high into the top half and keeps the original's low half.
     */
    private static int setHigh16(int original, int high) {
        return (original & 0x0000FFFF) | ((high & 0xFFFF) << 16);
    }

    /**
     * Clamps to 0 to 64,000 and replaces the tank contents. Zero or less empties the tank instead
     * of storing a zero-amount stack.
     */
    private void setFuelAmount(int amount) {
        int clamped = Math.max(0, Math.min(FUEL_CAPACITY, amount));
        if (clamped <= 0) {
            fuelTank.setFluid(FluidStack.EMPTY);
        } else {
            fuelTank.setFluid(new FluidStack(BuiltInRegistries.FLUID.get(HEAVY_LIQUID_NAQUADAH), clamped));
        }
    }

    /**
     * Order matters here. Old visuals are cleared using the old min before structureMin changes,
     * ports are relinked, then the new cube is marked. Sync runs only when formed, status or min
     * changed.
     */
    private void validateStructure() {
        if (this.level == null) return;

        Direction outward = this.getBlockState().getValue(GoauldGeneratorControllerBlock.FACING);
        ValidationResult result = findValidStructure(outward);
        boolean nowFormed = result.status() == StructureStatus.COMPLETE;
        BlockPos oldMin = this.structureMin;
        BlockPos newMin = nowFormed ? result.min() : null;

        if (this.formed && (!nowFormed || !Objects.equals(oldMin, newMin))) {
            updateFormationVisuals(oldMin, false);
        }

        this.updatePortLinks(nowFormed ? result.ports() : Set.of());
        this.structureMin = newMin;
        if (nowFormed && (!this.formed || !Objects.equals(oldMin, newMin))) {
            updateFormationVisuals(newMin, true);
        }

        if (this.formed != nowFormed || this.structureStatus != result.status() || !Objects.equals(oldMin, newMin)) {
            this.formed = nowFormed;
            this.structureStatus = result.status();
            // Losing the structure also stops generation at once and clears the lit state, without
            // waiting for the next tick.
            if (!this.formed) {
                this.active = false;
                this.updateLitState();
            }
            this.sync();
        }
    }

    /**
     * Tries nine placements, with offsets 1 to 3 on the two axes of the controller's face, and
     * returns the first complete one. Otherwise it reports the failure with the highest priority:
     * if one placement gives FRAME_REQUIRES_CASING (7) and another CORE_MISSING (5), the first is
     * shown.
     */
    private ValidationResult findValidStructure(Direction outward) {
        StructureStatus bestFailure = StructureStatus.INCOMPLETE_SHELL;
        for (int firstOffset = 1; firstOffset <= 3; firstOffset++) {
            for (int secondOffset = 1; secondOffset <= 3; secondOffset++) {
                BlockPos min = candidateMin(outward, firstOffset, secondOffset);
                ValidationResult result = validateCandidate(min);
                if (result.status() == StructureStatus.COMPLETE) return result;
                if (result.status().priority() > bestFailure.priority()) {
                    bestFailure = result.status();
                }
            }
        }

        return new ValidationResult(bestFailure, null, Set.of());
    }

    /**
     * The facing picks the cube face holding the controller. NORTH keeps min z at the controller,
     * while SOUTH uses z minus 4. Offsets 1 to 3 keep the controller off that face's edges and
     * corners.
     */
    private BlockPos candidateMin(Direction outward, int firstOffset, int secondOffset) {
        return switch (outward) {
            case NORTH -> new BlockPos(this.worldPosition.getX() - firstOffset, this.worldPosition.getY() - secondOffset, this.worldPosition.getZ());
            case SOUTH -> new BlockPos(this.worldPosition.getX() - firstOffset, this.worldPosition.getY() - secondOffset, this.worldPosition.getZ() - 4);
            case EAST -> new BlockPos(this.worldPosition.getX() - 4, this.worldPosition.getY() - firstOffset, this.worldPosition.getZ() - secondOffset);
            case WEST -> new BlockPos(this.worldPosition.getX(), this.worldPosition.getY() - firstOffset, this.worldPosition.getZ() - secondOffset);
            case UP -> new BlockPos(this.worldPosition.getX() - firstOffset, this.worldPosition.getY() - 4, this.worldPosition.getZ() - secondOffset);
            case DOWN -> new BlockPos(this.worldPosition.getX() - firstOffset, this.worldPosition.getY(), this.worldPosition.getZ() - secondOffset);
        };
    }

    /**
     * Walks all 125 positions in x, y, z order and returns on the first bad block, so the status
     * describes that block.
     */
    private ValidationResult validateCandidate(BlockPos min) {
        if (this.level == null) return new ValidationResult(StructureStatus.INCOMPLETE_SHELL, null, Set.of());

        Set<BlockPos> ports = new HashSet<>();
        int controllerCount = 0;
        int portCount = 0;

        for (int x = 0; x < STRUCTURE_SIZE; x++) {
            for (int y = 0; y < STRUCTURE_SIZE; y++) {
                for (int z = 0; z < STRUCTURE_SIZE; z++) {
                    BlockPos pos = min.offset(x, y, z);
                    BlockState state = this.level.getBlockState(pos);
                    int boundaryCount = boundaryCount(x, y, z);

                    // Edges and corners (two or three boundary axes) must be casing.
                    if (boundaryCount >= 2) {
                        if (!state.is(ModBlocks.GOAULD_GENERATOR_CASING.get())) {
                            return new ValidationResult(StructureStatus.FRAME_REQUIRES_CASING, null, Set.of());
                        }
                        continue;
                    }

                    // Face centres (nine per face) may be casing, glass, a port or the controller.
                    if (boundaryCount == 1) {
                        if (!isFaceBlock(state)) return new ValidationResult(StructureStatus.INCOMPLETE_SHELL, null, Set.of());
                        if (state.is(ModBlocks.GOAULD_GENERATOR_CONTROLLER.get())) {
                            controllerCount++;
                            // A controller anywhere on the faces other than this block makes the
                            // candidate invalid.
                            if (!pos.equals(this.worldPosition)) {
                                return new ValidationResult(StructureStatus.CONTROLLER_POSITION, null, Set.of());
                            }
                        } else if (isGeneratorPort(state)) {
                            portCount++;
                            ports.add(pos.immutable());
                        }
                        continue;
                    }

                    // Interior: the column at x 2, z 2, y 1 to 3 must be core blocks, and the
                    // other 24 interior cells must be air.
                    boolean corePosition = x == 2 && z == 2 && y >= 1 && y <= 3;
                    if (corePosition) {
                        if (!state.is(ModBlocks.GOAULD_GENERATOR_CORE.get())) {
                            return new ValidationResult(StructureStatus.CORE_MISSING, null, Set.of());
                        }
                    } else if (!state.isAir()) {
                        return new ValidationResult(StructureStatus.INTERIOR_BLOCKED, null, Set.of());
                    }
                }
            }
        }

        // Needs exactly one controller and at least one port of any of the three port types.
        if (controllerCount != 1) return new ValidationResult(StructureStatus.CONTROLLER_POSITION, null, Set.of());
        if (portCount == 0) return new ValidationResult(StructureStatus.PORT_MISSING, null, Set.of());
        return new ValidationResult(StructureStatus.COMPLETE, min.immutable(), Set.copyOf(ports));
    }

    /**
     * Returns 0 for interior cells, 1 for face centres, 2 for edges and 3 for corners; for example
     * (0,0,2) gives 2.
     */
    private static int boundaryCount(int x, int y, int z) {
        int count = 0;
        if (x == 0 || x == STRUCTURE_SIZE - 1) count++;
        if (y == 0 || y == STRUCTURE_SIZE - 1) count++;
        if (z == 0 || z == STRUCTURE_SIZE - 1) count++;
        return count;
    }

    private boolean isFaceBlock(BlockState state) {
        return state.is(ModBlocks.GOAULD_GENERATOR_CASING.get())
            || state.is(ModBlocks.GOAULD_GENERATOR_GLASS.get())
            || isGeneratorPort(state)
            || state.is(ModBlocks.GOAULD_GENERATOR_CONTROLLER.get());
    }

    private boolean isGeneratorPort(BlockState state) {
        return state.is(ModBlocks.GOAULD_GENERATOR_PORT.get())
            || state.is(ModBlocks.GOAULD_GENERATOR_FLUID_PORT.get())
            || state.is(ModBlocks.GOAULD_GENERATOR_ENERGY_PORT.get());
    }

    /**
     * Unlinks old ports missing from the new set, then calls link on every new port, including
     * ones already linked. It finally replaces the stored set. Positions without a port block
     * entity are still recorded.
     */
    private void updatePortLinks(Set<BlockPos> newPorts) {
        if (this.level == null) return;

        for (BlockPos oldPort : this.linkedPorts) {
            if (!newPorts.contains(oldPort) && this.level.getBlockEntity(oldPort) instanceof GoauldGeneratorPortBlockEntity port) {
                port.unlink(this.worldPosition);
            }
        }

        for (BlockPos newPort : newPorts) {
            if (this.level.getBlockEntity(newPort) instanceof GoauldGeneratorPortBlockEntity port) {
                port.link(this.worldPosition);
            }
        }

        this.linkedPorts.clear();
        this.linkedPorts.addAll(newPorts);
    }

    /**
     * Passing an empty set unlinks every stored port and empties linkedPorts.
     */
    public void unlinkPorts() {
        this.updatePortLinks(Set.of());
    }

    public void clearFormationVisuals() {
        this.updateFormationVisuals(this.structureMin, false);
    }

    /**
     * Sets FORMED on the controller, part and port blocks inside the cube and skips other blocks.
     * It writes only states that change, with UPDATE_ALL so neighbours and clients are notified.
     */
    private void updateFormationVisuals(@Nullable BlockPos min, boolean isFormed) {
        if (this.level == null || min == null) return;

        for (int x = 0; x < STRUCTURE_SIZE; x++) {
            for (int y = 0; y < STRUCTURE_SIZE; y++) {
                for (int z = 0; z < STRUCTURE_SIZE; z++) {
                    BlockPos partPos = min.offset(x, y, z);
                    BlockState state = this.level.getBlockState(partPos);
                    BlockState updated = state;

                    if (state.is(ModBlocks.GOAULD_GENERATOR_CONTROLLER.get())) {
                        updated = state.setValue(GoauldGeneratorControllerBlock.FORMED, isFormed);
                    } else if (state.getBlock() instanceof GoauldGeneratorPartBlock) {
                        updated = state.setValue(GoauldGeneratorPartBlock.FORMED, isFormed);
                    } else if (state.getBlock() instanceof GoauldGeneratorPortBlock) {
                        updated = state.setValue(GoauldGeneratorPortBlock.FORMED, isFormed);
                    }

                    if (updated != state) {
                        this.level.setBlock(partPos, updated, Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /**
     * True only for linked port positions; casing, glass and core positions return false.
     */
    public boolean isPartPosition(BlockPos pos) {
        return this.linkedPorts.contains(pos);
    }

    /**
     * Refuses any fill while unformed; the tank filter rejects other fluids.
     */
    public int fillFuel(FluidStack resource, IFluidHandler.FluidAction action) {
        return this.formed ? this.fuelTank.fill(resource, action) : 0;
    }

    /**
     * Returns a copy so callers cannot change the tank's contents.
     */
    public FluidStack getFuelStack() {
        return this.fuelTank.getFluid().copy();
    }

    /**
     * Every port shares one budget per game tick equal to the generation rate. Example: at
     * threshold 2 the budget is 200,000; after one port takes 150,000, a second asking 100,000
     * gets 50,000. Simulated calls use none of the budget.
     */
    public int extractEnergyForPort(int requested, boolean simulate) {
        if (!this.formed || requested <= 0 || this.level == null) return 0;

        long gameTime = this.level.getGameTime();
        if (this.extractionTick != gameTime) {
            this.extractionTick = gameTime;
            this.extractedThisTick = 0;
        }

        int availableRate = getMaxOutputPerTick() - this.extractedThisTick;
        int extracted = Math.min(Math.min(requested, availableRate), this.energy);
        if (!simulate && extracted > 0) {
            this.energy -= extracted;
            this.extractedThisTick += extracted;
            this.sync();
        }

        // If the threshold drops after extraction this tick, availableRate can go negative; this
        // clamp then returns 0.
        return Math.max(0, extracted);
    }

    /**
     * Refunds are capped at the free space. Within the same game tick they also give back
     * extraction budget, but never push it below zero.
     */
    public void refundPortEnergy(int amount) {
        if (amount <= 0) return;

        int refunded = Math.min(amount, ENERGY_CAPACITY - this.energy);
        if (refunded <= 0) return;

        this.energy += refunded;
        if (this.level != null && this.extractionTick == this.level.getGameTime()) {
            this.extractedThisTick = Math.max(0, this.extractedThisTick - refunded);
        }

        this.sync();
    }

    public boolean isFormed() {
        return this.formed;
    }

    public boolean isActive() {
        return this.active;
    }

    public @Nullable BlockPos getStructureMin() {
        return this.structureMin;
    }

    public int getEnergyStored() {
        return this.energy;
    }

    public int getReactionThreshold() {
        return this.reactionThreshold;
    }

    public int getFuelConsumptionQuarterUnits() {
        return fuelConsumptionQuarterUnitsForThreshold(this.reactionThreshold);
    }

    public int getGenerationPerTick() {
        return generationForThreshold(this.reactionThreshold);
    }

    /**
     * Output per tick is capped at the generation rate, so ports can drain at most what one tick
     * produces.
     */
    public int getMaxOutputPerTick() {
        return getGenerationPerTick();
    }

    public void adjustReactionThreshold(int amount) {
        this.setReactionThreshold(this.reactionThreshold + amount);
    }

    /**
     * Clamps to 1 to 99 and syncs only when the value actually changes.
     */
    public void setReactionThreshold(int threshold) {
        int updated = normalizeReactionThreshold(threshold);
        if (updated != this.reactionThreshold) {
            this.reactionThreshold = updated;
            this.sync();
        }
    }

    /**
     * One quarter-mB of fuel per threshold step per tick; with generationForThreshold this makes
     * 400,000 energy per mB.
     */
    public static int fuelConsumptionQuarterUnitsForThreshold(int threshold) {
        return normalizeReactionThreshold(threshold);
    }

    public static int generationForThreshold(int threshold) {
        return normalizeReactionThreshold(threshold) * ENERGY_PER_THRESHOLD;
    }

    private static int normalizeReactionThreshold(int threshold) {
        return Math.max(MIN_REACTION_THRESHOLD, Math.min(MAX_REACTION_THRESHOLD, threshold));
    }

    public ContainerData getContainerData() {
        return this.data;
    }

    /**
     * Disabling clears active and the lit state at once. Re-enabling waits for the next tick to
     * generate.
     */
    public void toggleEnabled() {
        this.enabled = !this.enabled;
        if (!this.enabled) {
            this.active = false;
            this.updateLitState();
        }
        this.sync();
    }

    /**
     * Writes only when the block has a LIT property and its value differs from active.
     */
    private void updateLitState() {
        if (this.level == null) return;

        BlockState state = this.getBlockState();
        if (state.hasProperty(GoauldGeneratorControllerBlock.LIT)
            && state.getValue(GoauldGeneratorControllerBlock.LIT) != this.active) {
            this.level.setBlock(this.worldPosition, state.setValue(GoauldGeneratorControllerBlock.LIT, this.active), Block.UPDATE_ALL);
        }
    }

    /**
     * setChanged marks the chunk for saving. On the server, sendBlockUpdated sends clients the
     * packet from getUpdatePacket.
     */
    private void sync() {
        this.setChanged();
        if (this.level != null && !this.level.isClientSide()) {
            BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.sgjourney_mobs.goauld_generator");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new GoauldGeneratorMenu(containerId, inventory, this);
    }

    /**
     * Fuel is saved as an amount only; loading always rebuilds it as heavy naquadah. Linked ports
     * and the validation countdown are not saved.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(FUEL, this.fuelTank.getFluidAmount());
        tag.putInt(ENERGY, this.energy);
        tag.putInt(BURN_TICKS, this.burnTicks);
        tag.putInt(FUEL_REMAINDER, this.fuelRemainder);
        tag.putInt(REACTION_THRESHOLD, this.reactionThreshold);
        tag.putBoolean(ENABLED, this.enabled);
        tag.putBoolean(FORMED, this.formed);
        tag.putBoolean(ACTIVE, this.active);
        tag.putInt(STRUCTURE_STATUS, this.structureStatus.ordinal());
        if (this.structureMin != null) tag.putLong(STRUCTURE_MIN, this.structureMin.asLong());
        super.saveAdditional(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        int fuel = Math.max(0, Math.min(FUEL_CAPACITY, tag.getInt(FUEL)));
        if (fuel > 0) {
            this.fuelTank.setFluid(new FluidStack(BuiltInRegistries.FLUID.get(HEAVY_LIQUID_NAQUADAH), fuel));
        } else {
            this.fuelTank.setFluid(FluidStack.EMPTY);
        }
        this.energy = Math.max(0, Math.min(ENERGY_CAPACITY, tag.getInt(ENERGY)));
        this.burnTicks = 0;
        this.fuelRemainder = Math.max(0, Math.min(3, tag.getInt(FUEL_REMAINDER)));
        this.reactionThreshold = tag.contains(REACTION_THRESHOLD)
            ? normalizeReactionThreshold(tag.getInt(REACTION_THRESHOLD))
            : MIN_REACTION_THRESHOLD;
        this.enabled = !tag.contains(ENABLED) || tag.getBoolean(ENABLED);
        this.formed = tag.getBoolean(FORMED);
        this.active = tag.getBoolean(ACTIVE);
        this.structureStatus = StructureStatus.fromId(tag.getInt(STRUCTURE_STATUS));
        this.structureMin = tag.contains(STRUCTURE_MIN) ? BlockPos.of(tag.getLong(STRUCTURE_MIN)) : null;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }

    /**
     * Ordinals are stored in NBT and menu data, so reordering constants changes what saved or
     * synced values mean.
     */
    public enum StructureStatus {
        COMPLETE,
        INCOMPLETE_SHELL,
        FRAME_REQUIRES_CASING,
        CONTROLLER_POSITION,
        CORE_MISSING,
        INTERIOR_BLOCKED,
        PORT_MISSING;

        /**
         * Ranks failures so findValidStructure reports the most specific one; COMPLETE never
         * competes, as it returns at once.
         */
        private int priority() {
            return switch (this) {
                case COMPLETE -> 100;
                case CONTROLLER_POSITION -> 6;
                case FRAME_REQUIRES_CASING -> 7;
                case CORE_MISSING -> 5;
                case INTERIOR_BLOCKED -> 4;
                case PORT_MISSING -> 3;
                case INCOMPLETE_SHELL -> 1;
            };
        }

        /**
         * Out-of-range ids, such as a bad saved value, fall back to INCOMPLETE_SHELL.
         */
        public static StructureStatus fromId(int id) {
            StructureStatus[] values = StructureStatus.values();
            return id >= 0 && id < values.length ? values[id] : INCOMPLETE_SHELL;
        }
    }

    /**
     * Failed results carry a null min and an empty port set; only COMPLETE results carry both.
     */
    private record ValidationResult(StructureStatus status, @Nullable BlockPos min, Set<BlockPos> ports) {
        public @Nullable BlockPos min() {
            return this.min;
        }
    }
}
