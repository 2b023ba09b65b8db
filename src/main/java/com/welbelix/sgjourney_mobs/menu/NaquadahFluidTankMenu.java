package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModMenus;
import com.welbelix.sgjourney_mobs.block_entities.fluid.NaquadahFluidTankBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu of a Naquadah fluid tank: the drain pair (container into tank) and fill pair (tank into
 * container), then the player inventory. Amount and capacity travel as four 16-bit halves.
 */
public class NaquadahFluidTankMenu extends AbstractContainerMenu {
    public static final int DRAIN_INPUT_SLOT = NaquadahFluidTankBlockEntity.DRAIN_INPUT_SLOT;
    public static final int DRAIN_OUTPUT_SLOT = NaquadahFluidTankBlockEntity.DRAIN_OUTPUT_SLOT;
    public static final int FILL_INPUT_SLOT = NaquadahFluidTankBlockEntity.FILL_INPUT_SLOT;
    public static final int FILL_OUTPUT_SLOT = NaquadahFluidTankBlockEntity.FILL_OUTPUT_SLOT;

    private static final int TANK_SLOTS = NaquadahFluidTankBlockEntity.SLOT_COUNT;
    /**
     * Tank slots take indices 0-3 in the tank's order, the player inventory 4-30 and the hotbar
     * 31-39.
     */
    private static final int PLAYER_SLOT_START = TANK_SLOTS;
    private static final int PLAYER_SLOT_END = PLAYER_SLOT_START + 27;
    private static final int HOTBAR_SLOT_START = PLAYER_SLOT_END;
    private static final int HOTBAR_SLOT_END = HOTBAR_SLOT_START + 9;
    private static final int DATA_COUNT = 4;

    private final NaquadahFluidTankBlockEntity tank;
    private final ContainerData data;

    public NaquadahFluidTankMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // Client-side constructor: the local data slots are filled in by server sync.
        this(containerId, playerInventory, resolveTank(playerInventory, extraData), new SimpleContainerData(DATA_COUNT));
    }

    public NaquadahFluidTankMenu(int containerId, Inventory playerInventory, NaquadahFluidTankBlockEntity tank) {
        this(containerId, playerInventory, tank, splitData(tank.getTankData()));
    }

    private NaquadahFluidTankMenu(int containerId, Inventory playerInventory, NaquadahFluidTankBlockEntity tank, ContainerData data) {
        super(ModMenus.NAQUADAH_FLUID_TANK.get(), containerId);
        this.tank = tank;
        this.data = data;
        checkContainerDataCount(data, DATA_COUNT);

        // "Into" column at x 99 and "from" column at x 159, inputs above the arrows, outputs
        // below, as NaquadahFluidTankScreen draws them.
        addSlot(new SlotItemHandler(tank.getInventory(), DRAIN_INPUT_SLOT, 99, 43));
        addSlot(new SlotItemHandler(tank.getInventory(), DRAIN_OUTPUT_SLOT, 99, 79));
        addSlot(new SlotItemHandler(tank.getInventory(), FILL_INPUT_SLOT, 159, 43));
        addSlot(new SlotItemHandler(tank.getInventory(), FILL_OUTPUT_SLOT, 159, 79));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 24 + column * 18, 143 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 24 + column * 18, 201));
        }
        addDataSlots(data);
    }

    private static NaquadahFluidTankBlockEntity resolveTank(Inventory playerInventory, FriendlyByteBuf extraData) {
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());
        if (blockEntity instanceof NaquadahFluidTankBlockEntity fluidTank) {
            return fluidTank;
        }
        throw new IllegalStateException("Naquadah Fluid Tank block entity is missing");
    }

    /**
     * Splits the tank's amount (index 0) and capacity (index 1) into low halves at 0 and 1 and
     * high halves at 2 and 3, since data slots sync as 16-bit values and tanks hold up to
     * 1,024,000 mB.
     */
    private static ContainerData splitData(ContainerData tankData) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0, 1 -> tankData.get(index) & 0xFFFF;
                    case 2, 3 -> tankData.get(index - 2) >>> 16 & 0xFFFF;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    private static int combineUnsigned16(int low, int high) {
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    public BlockPos getBlockEntityPos() {
        return tank.getBlockPos();
    }

    /**
     * The fluid type comes from the tank's synced block entity; the amount from the menu data.
     */
    public FluidStack getFluidStack() {
        FluidStack fluid = tank.getFluidStack();
        return fluid.isEmpty() ? fluid : fluid.copyWithAmount(getFluidAmount());
    }

    public int getFluidAmount() {
        return combineUnsigned16(data.get(0), data.get(2));
    }

    public int getCapacity() {
        return combineUnsigned16(data.get(1), data.get(3));
    }

    @Override
    public boolean stillValid(Player player) {
        Level level = tank.getLevel();
        BlockPos pos = tank.getBlockPos();
        if (level == null || player.level() != level || level.getBlockEntity(pos) != tank) {
            return false;
        }
        // 64 is 8 squared, the usual container reach.
        return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        if (index < TANK_SLOTS) {
            if (!moveItemStackTo(source, PLAYER_SLOT_START, HOTBAR_SLOT_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (NaquadahFluidTankBlockEntity.hasFluidHandler(source)) {
            // Full containers go to the drain input, empty ones to the fill input.
            int target = NaquadahFluidTankBlockEntity.containsFluid(source) ? DRAIN_INPUT_SLOT : FILL_INPUT_SLOT;
            if (!moveItemStackTo(source, target, target + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < PLAYER_SLOT_END) {
            if (!moveItemStackTo(source, HOTBAR_SLOT_START, HOTBAR_SLOT_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(source, PLAYER_SLOT_START, PLAYER_SLOT_END, false)) {
            return ItemStack.EMPTY;
        }
        if (source.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (source.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, source);
        return original;
    }
}
