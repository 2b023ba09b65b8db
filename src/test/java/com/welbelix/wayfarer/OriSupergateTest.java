/*
 * Builds square frames of supergate segments around a controller in the shared test world and
 * drives them with GateSite right-clicks. An incomplete or blocked frame is reported and stays
 * unformed, and a complete one forms. Breaking a formed part takes the gate down and drops the
 * segments. Dialing a formed supergate from a Wayfarer gate checks its opening cost, its refusal
 * from a small SGJourney gate and its open upkeep. Each test works at its own far-apart
 * coordinates, and removeGates runs after every test.
 */
package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.config.CommonStargateConfig;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.init.BlockInit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A square of supergate segments forms into an Ori supergate when its controller is right-clicked, comes apart again, and costs supergate energy to reach. */
class OriSupergateTest {
    /**
     * Clears the gates placed by the test so they do not stay in the shared world for the next
     * one.
     */
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    /**
     * Odd, so the controller sits exactly in the middle: half is 8 and the columns run from -8 to
     * 8, which is 17 wide.
     */
    private static final int SIZE = 17;

    /** Builds the square frame, controller in the middle of the bottom row, all facing south. */
    private static void frame(BlockPos controller, BlockPos skip) {
        frame(controller, skip, SIZE);
    }

    /**
     * Places segments only on the border of a size by size square, whose bottom row holds the
     * controller. For 17 that is 4 * 17 - 4 = 64 border cells, so 63 segments plus the controller,
     * or 62 when skip lies on the border; a null skip leaves no gap.
     */
    private static void frame(BlockPos controller, BlockPos skip, int size) {
        var level = TestGame.overworld();
        var segment = OriSupergate.SEGMENT.defaultBlockState().setValue(OriSupergateBlock.FACING, Direction.SOUTH);
        int half = size / 2;
        for (int x = -half; x <= half; x++)
            for (int y = 0; y < size; y++) {
                // Skips every interior cell, so only the left and right columns and the bottom and
                // top rows are filled.
                if (x != -half && x != half && y != 0 && y != size - 1) continue;
                BlockPos pos = controller.offset(x, y, 0);
                if (!pos.equals(controller) && !pos.equals(skip)) level.setBlock(pos, segment, 3);
            }
        // Placed last, so the controller replaces nothing the loop wrote and always faces south
        // like the segments.
        level.setBlock(controller, OriSupergate.CORE.defaultBlockState().setValue(OriSupergateBlock.FACING, Direction.SOUTH), 3);
    }

    @Test
    void rightClickingTheControllerFormsTheGateOrReportsWhatIsWrong() {
        BlockPos controller = new BlockPos(22000, 100, 22000);
        var player = GateSite.floorAndPlayer("t1_supergate", controller, 10);
        var level = TestGame.overworld();
        // x = 8 is the right column (half of 17), so this removes one segment from the right edge,
        // ten blocks up.
        BlockPos gap = controller.offset(8, 10, 0);
        frame(controller, gap);

        GateSite.use(player, controller, Direction.SOUTH);
        // The message list is passed as the failure text, so a failing run shows what the
        // controller actually said.
        assertTrue(GateSite.messages(player).stream().anyMatch(line -> line.contains("1 unformed Supergate Segment.")), GateSite.messages(player).toString());
        assertFalse(level.getBlockState(controller).getValue(OriSupergateBlock.FORMED));

        // Filling the gap makes the frame complete, so the next complaint can only come from the
        // block inside the ring.
        level.setBlock(gap, OriSupergate.SEGMENT.defaultBlockState().setValue(OriSupergateBlock.FACING, Direction.SOUTH), 3);
        BlockPos inside = controller.offset(0, 1, 0); // on the ring, inside the square
        level.setBlock(inside, Blocks.COBBLESTONE.defaultBlockState(), 3);
        GateSite.use(player, controller, Direction.SOUTH);
        assertTrue(GateSite.messages(player).stream().anyMatch(line -> line.startsWith("Clear ")), GateSite.messages(player).toString());

        level.setBlock(inside, Blocks.AIR.defaultBlockState(), 3);
        // Sneaking asks for the status only: the controller reports readiness and the frame stays
        // unformed.
        player.setShiftKeyDown(true);
        GateSite.use(player, controller, Direction.SOUTH);
        assertTrue(GateSite.messages(player).contains("Supergate 17 x 17 is ready to form. Right-click the controller with an empty hand."));
        player.setShiftKeyDown(false);
        // A plain click with an empty hand does the forming.
        GateSite.use(player, controller, Direction.SOUTH);
        assertTrue(level.getBlockState(controller).getValue(OriSupergateBlock.FORMED), GateSite.messages(player).toString());
        assertTrue(GateSite.messages(player).stream().anyMatch(line -> line.startsWith("Ori Supergate formed: 17 x 17.")));
        // Forming also grants the ori/supergate_formed advancement to the player who clicked.
        var formed = player.getAdvancements().getOrStartProgress(
                player.getServer().getAdvancements().get(OriSupergate.id("ori/supergate_formed")));
        assertTrue(formed.isDone());
    }

    @Test
    void breakingAFormedRingPartTakesTheGateApartAndRefundsTheSegments() {
        BlockPos controller = new BlockPos(22100, 100, 22000);
        var player = GateSite.floorAndPlayer("t1_supergate_break", controller, 10);
        var level = TestGame.overworld();
        // No gap, so the first plain click forms the gate straight away.
        frame(controller, null);
        GateSite.use(player, controller, Direction.SOUTH);
        assertTrue(level.getBlockState(controller).getValue(OriSupergateBlock.FORMED));

        // This cell is inside the square, so no segment was placed here; forming filled it with a
        // virtual ring part.
        BlockPos part = controller.offset(0, 1, 0);
        assertTrue(level.getBlockState(part).getValue(OriSupergateBlock.VIRTUAL));
        level.destroyBlock(part, false);
        assertFalse(level.getBlockState(controller).getValue(OriSupergateBlock.FORMED));
        // The top middle segment (y = SIZE - 1 = 16) is gone rather than merely unformed, so
        // unforming removes the frame blocks.
        assertTrue(level.getBlockState(controller.offset(0, 16, 0)).isAir());
        int refunded = level.getEntitiesOfClass(ItemEntity.class, new AABB(controller).inflate(3)).stream()
                .filter(item -> item.getItem().is(OriSupergate.SEGMENT.asItem())).mapToInt(item -> item.getItem().getCount()).sum();
        // 63 is every segment placed by frame (64 border cells minus the controller). They are all
        // counted within 3 blocks of the controller, so the refund lands near it and not where
        // each segment stood.
        assertEquals(4 * SIZE - 4 - 1, refunded);
    }

    /** Forms the frame at controller, then dials its Journey address from a new gate and DHD at home, charged that many times; returns the console. */
    private static DhdMenu dialSupergateFrom(ServerPlayer player, BlockPos controller, BlockPos home, int charges) {
        // The first plain click forms the frame; the sneaking click that follows makes the
        // controller print its status, including its addresses.
        GateSite.use(player, controller, Direction.SOUTH);
        player.setShiftKeyDown(true);
        GateSite.use(player, controller, Direction.SOUTH);
        player.setShiftKeyDown(false);
        String label = "SGJourney 9-symbol (this gate): ";
        // The address line reads as numbers joined by dashes after the label, and it is parsed
        // back into the symbols to dial.
        String line = GateSite.messages(player).stream().filter(text -> text.startsWith(label)).findFirst().orElseThrow();
        int[] address = Arrays.stream(line.substring(label.length()).split("-")).mapToInt(Integer::parseInt).toArray();

        // Builds a second floor for the home gate; the player returned for it is not used, and the
        // same player is moved there instead.
        GateSite.floorAndPlayer(player.getGameProfile().getName() + "_floor", home, 6);
        player.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 3.5, 180.0F, 0.0F);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), home);
        BlockPos dhd = home.south(5);
        GateSite.place(player, Wayfarer.MILKY_WAY_DHD_ITEM.get(), dhd);
        GateSite.charge(dhd, Direction.NORTH);
        // Per the comment in the test below, each charge is 2 000 000 FE, so 63 charges give 126
        // 000 000, enough for the 100 000 000 opening.
        for (int i = 0; i < charges; i++) GateSite.charge(home, null);
        TestGame.tick(1);
        // The dial presses the address symbols, then button 100 as the final press.
        int[] buttons = Arrays.copyOf(address, address.length + 1);
        buttons[address.length] = 100;
        return GateSite.press(player, dhd, buttons);
    }

    @Test
    void aGateDialingASupergateNeedsSupergateOpeningEnergy() {
        BlockPos controller = new BlockPos(22200, 100, 22000);
        var player = GateSite.floorAndPlayer("t1_supergate_dial", controller, 10);
        frame(controller, null);
        // Home is 40 blocks south of the controller, away from the frame.
        BlockPos home = controller.offset(0, 0, 40);
        // One charge (2 000 000) pays any ordinary opening, but not the 100 000 000 a supergate end costs.
        assertEquals(23, dialSupergateFrom(player, controller, home, 1).status(), "the console shows not enough power");
        assertTrue(GateSite.messages(player).contains("Not enough power: 100000000 FE"), GateSite.messages(player).toString());
        // The refused dial leaves the home gate with no Journey session.
        assertNull(((GateBlockEntity) level().getBlockEntity(home)).journeySession());

        // The supergate's opening does not fit through a small Journey gate: the dial is refused before any cost.
        BlockPos small = controller.offset(-40, 0, 0);
        // A plain SGJourney Milky Way stargate; generate gives it the address read below.
        level().setBlock(small, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> journey = (AbstractStargateEntity<?>) level().getBlockEntity(small);
        journey.generate();
        // The DHD stands five blocks south of the controller, and the player faces north toward it
        // from 2.5 blocks further south.
        BlockPos superDhd = controller.south(5);
        player.moveTo(superDhd.getX() + 0.5, superDhd.getY(), superDhd.getZ() + 2.5, 180.0F, 0.0F);
        GateSite.place(player, Wayfarer.MILKY_WAY_DHD_ITEM.get(), superDhd);
        GateSite.charge(superDhd, Direction.NORTH);
        GateSite.charge(controller, null);
        TestGame.tick(1);
        int[] target = journey.get9ChevronAddress().toArray();
        int[] buttons = Arrays.copyOf(target, target.length + 1);
        buttons[target.length] = 100;
        GateSite.press(player, superDhd, buttons);
        // The refusal is the last message, so nothing is reported after it.
        assertEquals("Could not reach the target Stargate", GateSite.messages(player).getLast());
        assertFalse(journey.isConnected());
    }

    private static net.minecraft.server.level.ServerLevel level() {
        return TestGame.overworld();
    }

    @Test
    void anOpenSupergateWormholeDrawsScaledUpkeepWithoutTheOvertimeSurcharge() {
        // Saved and restored in finally, because the config value is shared by every later test.
        int openTime = CommonStargateConfig.max_wormhole_open_time.get();
        // An operator lets ordinary wormholes hold 1 s before the surcharge.
        CommonStargateConfig.max_wormhole_open_time.set(1);
        try {
            BlockPos controller = new BlockPos(22300, 100, 22000);
            var player = GateSite.floorAndPlayer("t1_supergate_open", controller, 11);
            // A 19-wide frame is used here; the assertion message ties its width to double the
            // draw.
            frame(controller, null, 19);
            BlockPos home = controller.offset(0, 0, 40);
            // Status 4 is what the console shows for this dial once the 63 charges cover the cost.
            assertEquals(4, dialSupergateFrom(player, controller, home, 63).status(), GateSite.messages(player).toString());
            GateBlockEntity source = (GateBlockEntity) level().getBlockEntity(home);
            var connection = StargateNetwork.get(TestGame.server()).getConnection(source.journeySession());
            // Waits at most 1200 ticks for the connection to report a non-zero open time.
            for (int i = 0; i < 1200 && connection.getOpenTime() == 0; i++) TestGame.tick(1);
            // 25 more ticks take the wormhole past the 1 s (20 ticks) limit set above, so the
            // surcharge would already apply.
            TestGame.tick(25);

            long before = source.power().getTrueEnergyStored();
            TestGame.tick(10);
            // 20 FE over 10 ticks is 2 FE per tick, twice the 1 FE/t draw.
            assertEquals(20L, before - source.power().getTrueEnergyStored(), "a 19-wide supergate doubles the 1 FE/t system-wide draw, past 1 s too");
        } finally {
            CommonStargateConfig.max_wormhole_open_time.set(openTime);
        }
    }
}
