/*
 * Drives full dials between gates through open, which builds a charged gate and Milky Way DHD pair
 * at home if needed, presses the address and the dial button, and ticks until the gate's
 * connection status reaches the wanted value. The far gate's address is read with
 * GateSite.shownAddress from the message an empty-hand right-click shows. walkIn then carries an
 * entity through the home horizon in two one-tick steps. The tests wait for status 9 when both
 * gates are in the overworld and for 20 when the far gate is in Camelot, and each test uses its
 * own coordinates.
 */
package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A DHD dials a gate's 7-symbol route, the wormhole opens and a player or mob walking in
 * arrives at the other gate, in the same level or another one; the kawoosh kills what stands in front;
 * a closed iris at the far end kills the traveller.
 */
class GateDialingTest {
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    @Test
    void dhdDialOpensAWormholeThatCarriesAPlayerAndAMobToTheOtherGate() {
        BlockPos home = new BlockPos(20300, 100, 20000);
        BlockPos away = new BlockPos(20300, 100, 20040);
        var player = GateSite.floorAndPlayer("t1_dial", away, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), away);
        GateSite.use(player, away, Direction.SOUTH);
        // Right-clicking the far gate with an empty hand shows its address message, which is
        // parsed here into the symbol array dialled below.
        int[] address = GateSite.shownAddress(player, "message.wayfarer.address");
        GateSite.charge(away, null);

        // open returns even when 1200 ticks pass without reaching status 9, which is why the
        // status is asserted here.
        assertEquals(9, open(player, home, address, 9).connectionStatus());
        walkIn(player, home);
        assertTrue(player.position().distanceTo(away.getCenter()) < 5.0, player.position().toString());
        Pig pig = new Pig(EntityType.PIG, TestGame.overworld());
        // The pig starts where walkIn's first step puts an entity: centred on x, 1.5 up and 1.2
        // south of the gate block.
        pig.moveTo(home.getX() + 0.5, home.getY() + 1.5, home.getZ() + 1.2, 0.0F, 0.0F);
        TestGame.overworld().addFreshEntity(pig);
        walkIn(pig, home);
        assertTrue(pig.position().distanceTo(away.getCenter()) < 5.0, pig.position().toString());

        // Right-clicking closes the wormhole from the dialling side only.
        GateBlockEntity far = (GateBlockEntity) TestGame.overworld().getBlockEntity(away);
        GateSite.use(player, away, Direction.SOUTH);
        // A click at the far gate leaves it at 16, while a click at home starts closing, and after
        // 50 ticks both gates read 0.
        assertEquals(16, far.connectionStatus());
        GateSite.use(player, home, Direction.SOUTH);
        assertTrue(GateSite.messages(player).contains("message.wayfarer.closing"));
        TestGame.tick(50);
        assertEquals(0, far.connectionStatus());
        assertEquals(0, ((GateBlockEntity) TestGame.overworld().getBlockEntity(home)).connectionStatus());
    }

    @Test
    void aGateCannotDialItselfAndAClosedIrisAtTheFarEndKillsTheTraveller() {
        BlockPos home = new BlockPos(20300, 100, 20200);
        BlockPos away = new BlockPos(20300, 100, 20240);
        var player = GateSite.floorAndPlayer("t1_dial_iris", away, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), away);
        GateSite.use(player, away, Direction.SOUTH);
        int[] address = GateSite.shownAddress(player, "message.wayfarer.address");
        GateSite.charge(away, null);
        // An RF iris goes in closed.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RF_IRIS.get()));
        GateSite.use(player, away, Direction.SOUTH);

        // The gate's own route leads back to itself: refused with status 7.
        GateBlockEntity gate = open(player, home, null, 0);
        GateSite.use(player, home, Direction.SOUTH);
        // Right-clicking home shows home's own address, and dialling that address from home's DHD
        // five blocks south gives status 7.
        assertEquals(7, GateSite.press(player, home.south(5), dial(GateSite.shownAddress(player, "message.wayfarer.address"))).status());
        // Button 103 clears the refused entry so that the next dial starts from nothing.
        GateSite.press(player, home.south(5), 103);

        // Home already holds a gate, so open skips building and only dials.
        open(player, home, address, 9);
        assertTrue(((GateBlockEntity) TestGame.overworld().getBlockEntity(away)).irisInfo().isIrisClosed());
        walkIn(player, home);
        assertTrue(player.isDeadOrDying());
        // The traveller's death does not end the connection, and the home gate still reports 9.
        assertEquals(9, gate.connectionStatus());
    }

    @Test
    void aPlayerCrossesToAGateInAnotherDimension() {
        BlockPos away = new BlockPos(25000, 100, 25000);
        BlockPos home = new BlockPos(20300, 100, 20400);
        var player = GateSite.floorAndPlayer("t1_dial_dimension", home, 6);
        int[] address = GateSite.camelotGate(player, away, home);
        assertEquals(20, open(player, home, address, 20).connectionStatus());
        walkIn(player, home);
        assertSame(GateSite.camelot(), player.serverLevel());
        assertTrue(player.position().distanceTo(away.getCenter()) < 5.0, player.position().toString());
    }

    @Test
    void theKawooshKillsAMobInFrontOfTheOpeningGateButNotOneBesideIt() {
        BlockPos home = new BlockPos(20300, 100, 20600);
        BlockPos away = new BlockPos(20300, 100, 20640);
        var player = GateSite.floorAndPlayer("t1_kawoosh", away, 12);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), away);
        GateSite.use(player, away, Direction.SOUTH);
        int[] address = GateSite.shownAddress(player, "message.wayfarer.address");
        GateSite.charge(away, null);
        // One pig stands 2.5 blocks south of the far gate, in front of it, and the other stands 10
        // blocks to its east.
        Pig inFront = pig(away.getX() + 0.5, away.getY() + 1.0, away.getZ() + 2.5);
        Pig beside = pig(away.getX() + 10.5, away.getY(), away.getZ() + 2.5);

        assertEquals(9, open(player, home, address, 9).connectionStatus());
        assertTrue(inFront.isRemoved() || inFront.isDeadOrDying(), "the kawoosh kills");
        assertTrue(beside.isAlive());
        // The surviving pig is discarded so that it does not stay in the shared overworld.
        beside.discard();
    }

    private static Pig pig(double x, double y, double z) {
        Pig pig = new Pig(EntityType.PIG, TestGame.overworld());
        pig.moveTo(x, y, z, 0.0F, 0.0F);
        TestGame.overworld().addFreshEntity(pig);
        return pig;
    }

    /**
     * Places a charged gate at home with a charged DHD five blocks in front of it; if an address is given, dials it
     * there and ticks until the gate reports the wanted status.
     */
    static GateBlockEntity open(ServerPlayer player, BlockPos home, int[] address, int wanted) {
        var level = TestGame.overworld();
        BlockPos dhd = home.south(5);
        // The site is built only when home is not yet a gate, so a second call for the same home
        // only dials, as the iris test relies on.
        if (!level.getBlockState(home).is(Wayfarer.GATE.get())) {
            // GateSite.floorAndPlayer is called with radius 6 and a name made from the caller's
            // name plus _home, so that each caller gets a distinct name.
            GateSite.floorAndPlayer(player.getGameProfile().getName() + "_home", home, 6);
            // Puts the caller 3.5 blocks south of home facing north (yaw 180), so the gate and the
            // DHD five blocks south are both placed from in front.
            player.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 3.5, 180.0F, 0.0F);
            GateSite.place(player, Wayfarer.GATE_ITEM.get(), home);
            GateSite.place(player, Wayfarer.MILKY_WAY_DHD_ITEM.get(), dhd);
            // The DHD is charged through its north face, the one toward the gate, and the gate is
            // charged with a null side.
            GateSite.charge(dhd, Direction.NORTH);
            GateSite.charge(home, null);
            TestGame.tick(1);
        }
        GateBlockEntity gate = (GateBlockEntity) level.getBlockEntity(home);
        if (address == null) return gate;
        int status = GateSite.press(player, dhd, dial(address)).status();
        // A dial press is accepted with either status 4 or status 18.
        assertTrue(status == 4 || status == 18, "status " + status);
        // Polls one tick at a time for up to 1200 ticks; on timeout the gate is returned anyway,
        // so callers must assert the status themselves.
        for (int i = 0; i < 1200 && gate.connectionStatus() != wanted; i++) TestGame.tick(1);
        return gate;
    }

    /** Moves an entity from just in front of the gate at home through its horizon, one tick per step. */
    private static void walkIn(Entity entity, BlockPos home) {
        // z + 1.2 is just south of the gate block and z + 0.2 lies within its z range, so the two
        // steps cross the horizon between ticks.
        entity.moveTo(home.getX() + 0.5, home.getY() + 1.5, home.getZ() + 1.2, 0.0F, 0.0F);
        TestGame.tick(1);
        entity.moveTo(home.getX() + 0.5, home.getY() + 1.5, home.getZ() + 0.2, 0.0F, 0.0F);
        TestGame.tick(1);
    }

    /** The address keys followed by the dial button. */
    private static int[] dial(int[] address) {
        // For a 7-symbol address this gives 8 buttons: the symbols in order, then 100, the dial
        // button, last.
        int[] buttons = java.util.Arrays.copyOf(address, address.length + 1);
        buttons[address.length] = 100;
        return buttons;
    }
}
