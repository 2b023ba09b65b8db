/*
 * Gives the Goa'uld generator controller a menu with no item slots, only ten synced integer data
 * slots and a set of button ids. The constructor that takes the controller reads its data straight
 * from controller.getContainerData(). The constructor that takes a buffer reads a block position,
 * finds the controller there and starts from a blank SimpleContainerData, which vanilla data-slot
 * syncing then fills. The getters decode those slots and derive fuel use and generation from the
 * threshold through the controller's static helpers. Button clicks change the controller only on
 * the logical server.
 */
package com.welbelix.sgjourney_mobs.menu;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModMenus;
import com.welbelix.sgjourney_mobs.block_entities.generator.GoauldGeneratorControllerBlockEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class GoauldGeneratorMenu extends AbstractContainerMenu
{
    /**
     * Ids 0 to 2 are fixed actions. Any other id is read as the base plus a wanted reaction
     * threshold, so id 100 + t asks for threshold t.
     */
    public static final int TOGGLE_ENABLED_BUTTON = 0;
    public static final int DECREASE_REACTION_BUTTON = 1;
    public static final int INCREASE_REACTION_BUTTON = 2;
    public static final int SET_REACTION_THRESHOLD_BASE = 100;

    private final GoauldGeneratorControllerBlockEntity controller;
    private final ContainerData data;

    public GoauldGeneratorMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData)
    {
        this(containerId, playerInventory, resolveController(playerInventory, extraData), new SimpleContainerData(10));
    }

    public GoauldGeneratorMenu(int containerId, Inventory playerInventory, GoauldGeneratorControllerBlockEntity controller)
    {
        this(containerId, playerInventory, controller, controller.getContainerData());
    }

    /**
     * Both public constructors end here. checkContainerDataCount fails if the data holds fewer
     * than ten slots, and addDataSlots registers every slot for syncing to the client.
     */
    private GoauldGeneratorMenu(int containerId, Inventory playerInventory, GoauldGeneratorControllerBlockEntity controller, ContainerData data)
    {
        super(ModMenus.GOAULD_GENERATOR.get(), containerId);
        this.controller = controller;
        this.data = data;

        checkContainerDataCount(data, 10);
        addDataSlots(data);
    }

    /**
     * Throws when the position read from the buffer holds no controller, so the menu cannot open
     * without one.
     */
    private static GoauldGeneratorControllerBlockEntity resolveController(Inventory playerInventory, FriendlyByteBuf extraData)
    {
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(extraData.readBlockPos());

        if(blockEntity instanceof GoauldGeneratorControllerBlockEntity controller)
            return controller;

        throw new IllegalStateException("Goa'uld Generator controller block entity is missing");
    }

    @Override
    public boolean clickMenuButton(Player player, int id)
    {
        if(id == TOGGLE_ENABLED_BUTTON)
        {
            if(!player.level().isClientSide())
                controller.toggleEnabled();

            return true;
        }

        if(id == DECREASE_REACTION_BUTTON || id == INCREASE_REACTION_BUTTON)
        {
            if(!player.level().isClientSide())
                controller.adjustReactionThreshold(id == DECREASE_REACTION_BUTTON ? -GoauldGeneratorControllerBlockEntity.REACTION_THRESHOLD_STEP : GoauldGeneratorControllerBlockEntity.REACTION_THRESHOLD_STEP);

            return true;
        }

        // Example: id 112 gives a requested threshold of 12. It is applied only if it lies between
        // the controller's minimum and maximum; outside that range the method returns false,
        // leaving the id unhandled.
        int requestedThreshold = id - SET_REACTION_THRESHOLD_BASE;

        if(requestedThreshold < GoauldGeneratorControllerBlockEntity.MIN_REACTION_THRESHOLD || requestedThreshold > GoauldGeneratorControllerBlockEntity.MAX_REACTION_THRESHOLD)
            return false;

        if(!player.level().isClientSide())
            controller.setReactionThreshold(requestedThreshold);

        return true;
    }

    public int getEnergy()
    {
        return combineUnsigned16(data.get(0), data.get(8));
    }

    public int getFuel()
    {
        return combineUnsigned16(data.get(1), data.get(9));
    }

    public boolean isFormed()
    {
        return data.get(2) != 0;
    }

    public boolean isActive()
    {
        return data.get(3) != 0;
    }

    public boolean isEnabled()
    {
        return data.get(4) != 0;
    }

    public int getBurnTicks()
    {
        return data.get(5);
    }

    /**
     * Slot 6 carries the status as an id, which StructureStatus.fromId turns back into the enum.
     */
    public GoauldGeneratorControllerBlockEntity.StructureStatus getStatus()
    {
        return GoauldGeneratorControllerBlockEntity.StructureStatus.fromId(data.get(6));
    }

    public int getReactionThreshold()
    {
        return data.get(7);
    }

    public int getFuelConsumptionQuarterUnits()
    {
        return GoauldGeneratorControllerBlockEntity.fuelConsumptionQuarterUnitsForThreshold(getReactionThreshold());
    }

    public int getGenerationPerTick()
    {
        return GoauldGeneratorControllerBlockEntity.generationForThreshold(getReactionThreshold());
    }

    /**
     * Vanilla sends data slot values as 16-bit shorts, so energy and fuel each travel in two
     * slots. Example: 70000 arrives as low 4464 and high 1, and 4464 | (1 << 16) gives back 70000.
     */
    private static int combineUnsigned16(int low, int high)
    {
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    @Override
    public boolean stillValid(Player player)
    {
        // Closes the menu once the block at the controller's position is no longer the generator
        // controller block or the player is out of reach.
        return stillValid(ContainerLevelAccess.create(controller.getLevel(), controller.getBlockPos()),
                player,
                ModBlocks.GOAULD_GENERATOR_CONTROLLER.get());
    }

    /**
     * The menu adds no slots, so there is nothing to shift-click and the empty stack is always
     * returned.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index)
    {
        return ItemStack.EMPTY;
    }
}
