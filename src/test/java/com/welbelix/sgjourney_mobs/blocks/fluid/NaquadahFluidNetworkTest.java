package com.welbelix.sgjourney_mobs.blocks.fluid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.fluid.NaquadahFluidPipeBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.fluid.NaquadahFluidTankBlockEntity;
import com.welbelix.sgjourney_mobs.menu.NaquadahFluidTankMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.povstalec.sgjourney.common.init.FluidInit;
import org.junit.jupiter.api.Test;

/** Naquadah tanks (drain and fill slots), pipes and the connection fitter. */
class NaquadahFluidNetworkTest {
    private final ServerLevel level = TestGame.overworld();

    /** Tank, two small pipes, tank, in a row going east from base; returns the two tanks. */
    private NaquadahFluidTankBlockEntity[] tankPipePipeTank(ServerPlayer player, BlockPos base) {
        BlockPlay.place(player, new ItemStack(ModBlocks.SMALL_NAQUADAH_FLUID_TANK.get()), base.below());
        BlockPlay.place(player, new ItemStack(ModBlocks.SMALL_NAQUADAH_FLUID_PIPE.get()), base.east().below());
        BlockPlay.place(player, new ItemStack(ModBlocks.SMALL_NAQUADAH_FLUID_PIPE.get()), base.east(2).below());
        BlockPlay.place(player, new ItemStack(ModBlocks.MEDIUM_NAQUADAH_FLUID_TANK.get()), base.east(3).below());
        return new NaquadahFluidTankBlockEntity[] {
                (NaquadahFluidTankBlockEntity) level.getBlockEntity(base),
                (NaquadahFluidTankBlockEntity) level.getBlockEntity(base.east(3))};
    }

    @Test
    void pipesMoveFluidOutOfInputSidesOnly() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("plumber", base.north(2), Direction.SOUTH);
        NaquadahFluidTankBlockEntity[] tanks = tankPipePipeTank(player, base);
        assertEquals(64_000, tanks[0].getCapacity());
        assertEquals(256_000, tanks[1].getCapacity());
        IFluidHandler source = level.getCapability(Capabilities.FluidHandler.BLOCK, base, Direction.UP);
        source.fill(new FluidStack(FluidInit.HEAVY_LIQUID_NAQUADAH_SOURCE.get(), 8000), IFluidHandler.FluidAction.EXECUTE);

        // All sides NORMAL: nothing is pulled out of either tank.
        BlockPlay.tickOverworld(10);
        assertEquals(8000, tanks[0].getFluidAmount());

        // The fitter (sneaking, on the pipe's west face) makes that side an INPUT.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOAULD_CONNECTION_FITTER.get()));
        player.setShiftKeyDown(true);
        BlockPlay.use(player, base.east(), Direction.WEST);
        player.setShiftKeyDown(false);
        NaquadahFluidPipeBlockEntity pipe = (NaquadahFluidPipeBlockEntity) level.getBlockEntity(base.east());
        assertEquals(PipeConnectionMode.INPUT, pipe.getMode(Direction.WEST));
        // Without sneaking it only reports the mode.
        BlockPlay.use(player, base.east(), Direction.WEST);
        assertEquals(PipeConnectionMode.INPUT, pipe.getMode(Direction.WEST));
        assertTrue(player.getReceivedMessages().stream().anyMatch(m -> m.getString().contains("pipe_mode")));

        // A small pipe moves 1000 mB a tick, in one batch every 5 ticks.
        BlockPlay.tickOverworld(5);
        assertEquals(3000, tanks[0].getFluidAmount());
        assertEquals(5000, tanks[1].getFluidAmount());

        // A pipe-to-pipe side toggles between NORMAL and DISCONNECTED, which cuts the network.
        player.setShiftKeyDown(true);
        BlockPlay.use(player, base.east(), Direction.EAST);
        player.setShiftKeyDown(false);
        assertEquals(PipeConnectionMode.DISCONNECTED, pipe.getMode(Direction.EAST));
        BlockPlay.tickOverworld(10);
        assertEquals(3000, tanks[0].getFluidAmount());
    }

    @Test
    void tankMenuTakesFullContainersToDrainAndEmptyOnesToFill() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("tank_user", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.LARGE_NAQUADAH_FLUID_TANK.get()), base.below());
        NaquadahFluidTankBlockEntity tank = assertInstanceOf(NaquadahFluidTankBlockEntity.class, level.getBlockEntity(base));
        assertEquals(1_024_000, tank.getCapacity());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        NaquadahFluidTankMenu menu = assertInstanceOf(NaquadahFluidTankMenu.class, player.containerMenu);

        // Shift-clicking a full bucket (hotbar slot 0, menu slot 31) puts it in the drain input; the tank empties it.
        player.getInventory().setItem(0, new ItemStack(Items.WATER_BUCKET));
        menu.quickMoveStack(player, 31);
        BlockPlay.tickOverworld(1);
        assertEquals(1000, tank.getFluidAmount());
        assertTrue(tank.getInventory().getStackInSlot(NaquadahFluidTankBlockEntity.DRAIN_OUTPUT_SLOT).is(Items.BUCKET));

        // An empty bucket goes to the fill input and comes out full.
        player.getInventory().setItem(1, new ItemStack(Items.BUCKET));
        menu.quickMoveStack(player, 32);
        BlockPlay.tickOverworld(1);
        assertEquals(0, tank.getFluidAmount());
        assertTrue(tank.getInventory().getStackInSlot(NaquadahFluidTankBlockEntity.FILL_OUTPUT_SLOT).is(Items.WATER_BUCKET));
        player.closeContainer();
    }
}
