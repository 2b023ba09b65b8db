/*
 * Drives Create trains on real track into wayfarer gates. The helper cross() lays rails in front
 * of both gates, builds a one-carriage train carrying a single block, and checks that the train
 * halts before the idle home gate. After the dial, the train reappears on the far gate's rails in
 * the expected level. The DHD test builds its console into the carriage itself and stands up a
 * client level and local player. It routes packets through NetworkRegistry hooks so the
 * right-click can finish its client round trip, then dials with the console that opens. After each
 * test every train is discarded and unregistered, so no moving carriage reaches the next test.
 */
package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TrainRelocator;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.welbelix.sgjourney_mobs.TestGame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A Create train running on rails into a gate stops at the idle gate; once the gate is dialled its rails are
 * bound to the other gate's and the train comes out there, in the same level or in another one. A DHD
 * moved onto a contraption and carried by a train links the gate in front of it, and a right-click on it opens
 * its console, which dials the gate.
 */
class GateTrainPortalTest {
    @AfterEach
    void removeGates() {
        // Discards each carriage's live entity first, since clearing the map below only drops
        // Create's records of the trains.
        Create.RAILWAYS.trains.values().forEach(train -> train.carriages.forEach(carriage -> carriage.forEachPresentEntity(Entity::discard)));
        Create.RAILWAYS.trains.clear();
        GateSite.removeGates();
    }

    @Test
    void aTrainIsHeldAtAnIdleGateAndCrossesToAGateInTheSameLevelOnceDialled() {
        // The far gate sits 40 blocks south of home on the same x, all in the overworld.
        BlockPos home = new BlockPos(20600, 100, 20000), away = new BlockPos(20600, 100, 20040);
        // The floor is laid around the far gate first, because the player stands there to place
        // it; cross() handles the home side.
        var player = GateSite.floorAndPlayer("t1_train", away, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), away);
        // Within one level the gate hands the whole train over to the far gate's rails.
        assertTrue(cross(player, home, away, TestGame.overworld(), 9).runtime.interrupted);
    }

    @Test
    void aTrainCrossesToAGateInAnotherDimension() {
        // Looks up the same camelot dimension that GateSite.camelot() resolves.
        ServerLevel camelot = TestGame.server().getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "camelot")));
        // The far gate is placed in camelot, far from the overworld home position.
        BlockPos home = new BlockPos(20600, 100, 20200), away = new BlockPos(25600, 100, 25000);
        var player = GateSite.floorAndPlayer("t1_train_dimension", home, 6);
        // floorAndPlayer only builds in the overworld, so the camelot floor is laid by hand at the
        // same 13 by 13 size.
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++)
                camelot.setBlock(away.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        // The player stands 3.5 blocks south of the spot looking north, so the camelot gate faces
        // south like the home gate.
        player.teleportTo(camelot, away.getX() + 0.5, away.getY(), away.getZ() + 3.5, 180.0F, 0.0F);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), away);
        player.teleportTo(TestGame.overworld(), home.getX() + 0.5, home.getY(), home.getZ() + 3.5, 180.0F, 0.0F);
        // The expected status for a crossing into another level is 20 rather than the 9 used
        // within one level; the returned train is not checked further.
        cross(player, home, away, camelot, 20);
    }

    @Test
    void aDhdCarriedOnATrainOpensOnAClickAndDialsTheGateInFront() {
        ServerLevel level = TestGame.overworld();
        BlockPos home = new BlockPos(20600, 100, 20400), away = new BlockPos(20600, 100, 20440);
        var player = GateSite.floorAndPlayer("t1_train_dhd", away, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), away);
        // A bare-hand right-click on the far gate prints its address, which is read back on the
        // next line.
        GateSite.use(player, away, Direction.SOUTH);
        int[] address = GateSite.shownAddress(player, "message.wayfarer.address");
        GateSite.charge(away, null);
        GateSite.floorAndPlayer("t1_train_dhd_home", home, 6);
        // The player is moved back home, 8.5 blocks south of the home spot and looking north, so
        // the home gate placed next faces south toward the rails.
        player.teleportTo(level, home.getX() + 0.5, home.getY(), home.getZ() + 8.5, 180.0F, 0.0F);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), home);
        GateSite.charge(home, null);
        rails(level, home);
        // The DHD is set 20 blocks above the rear rail so the contraption can be assembled from it
        // alone, away from the track and floor.
        BlockPos cargo = home.south(8).above(20);
        level.setBlock(cargo, Wayfarer.MILKY_WAY_DHD.get().defaultBlockState(), Block.UPDATE_ALL);
        // Charges the DHD from its north side, as GateSite.dialFromNewGate also does for a placed
        // DHD.
        GateSite.charge(cargo, Direction.NORTH);
        // The rear wheel goes on the rail 8 blocks south of the gate, and rails() lays track from
        // 2 to 16 blocks south, so the train starts well inside the laid span.
        CarriageContraptionEntity body = body(train(level, home.south(8).above(), cargo));
        // The player's client sees the carriage; what the server sends to clients reaches it.
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, TestGame.server().registryAccess());
        // The server's carriage entity is added to the client level so the client side of the
        // click can find the device it was shown.
        clientLevel.addFreshEntity(body);
        LocalPlayer local = new LocalPlayer(Minecraft.getInstance(), clientLevel,
                new ClientPacketListener(new Connection(), new GameProfile(player.getUUID(), "t1_train_dhd")));
        // These hooks make server-to-client packets land on the local player and client-to-server
        // packets come from the server player, closing the round trip inside one process.
        NetworkRegistry.setClientPlayer(receiver -> local);
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        // The finally block restores the default hooks even if the click or assertion fails, so
        // later tests do not send packets through this fake client.
        try {
            TestGame.tick(25);
            // A right-click on the DHD: the client, shown the device, confirms, and the console opens on the server.
            assertTrue(body.handlePlayerInteraction(player, BlockPos.ZERO, Direction.UP, InteractionHand.MAIN_HAND));
        } finally {
            NetworkRegistry.setClientPlayer(receiver -> receiver);
            NetworkRegistry.setServerPlayerOfClient(() -> null);
        }
        // The confirmed click left the DHD's console as the player's open menu, which the cast
        // relies on.
        DhdMenu console = (DhdMenu) player.containerMenu;
        for (int symbol : address) console.clickMenuButton(player, symbol);
        // Button 100 is the dial button, as in GateSite.dialFromNewGate.
        console.clickMenuButton(player, 100);
        GateBlockEntity gate = (GateBlockEntity) level.getBlockEntity(home);
        // Waits up to 1200 ticks for status 9, and the assertion after the loop makes a timeout
        // fail instead of passing silently.
        for (int i = 0; i < 1200 && gate.connectionStatus() != 9; i++) TestGame.tick(1);
        assertEquals(9, gate.connectionStatus());
    }

    /** Rails in front of both gates, a train driving at the idle gate at home, then the dial and the crossing. */
    private static Train cross(ServerPlayer player, BlockPos home, BlockPos away, ServerLevel there, int status) {
        // Visits the far gate in its level to show and read its address, then returns home; the
        // far gate must already be placed by the caller.
        player.teleportTo(there, away.getX() + 0.5, away.getY(), away.getZ() + 3.5, 180.0F, 0.0F);
        GateSite.use(player, away, Direction.SOUTH);
        int[] address = GateSite.shownAddress(player, "message.wayfarer.address");
        // One fill with Integer.MAX_VALUE charges the far gate before it is dialled.
        there.getCapability(Capabilities.EnergyStorage.BLOCK, away, null).receiveEnergy(Integer.MAX_VALUE, false);
        player.teleportTo(TestGame.overworld(), home.getX() + 0.5, home.getY(), home.getZ() + 3.5, 180.0F, 0.0F);
        // Called with no address and an expected status of 0 before the rails and train exist; the
        // same helper dials at the end, once the train is held.
        GateDialingTest.open(player, home, null, 0);
        rails(TestGame.overworld(), home);
        rails(there, away);
        // The cargo stone sits 10 blocks south of home and 20 above, so the train's rear wheel
        // starts on the rail at south 10.
        BlockPos cargo = home.south(10).above(20);
        TestGame.overworld().setBlock(cargo, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        Train train = train(TestGame.overworld(), home.south(10).above(), cargo);

        train.targetSpeed = CarriageContraptionEntity.TOP_SPEED;
        // Forty ticks at top speed north bring the train up to the gate, where the assertions
        // below find it stopped.
        TestGame.tick(40);
        CarriageContraptionEntity body = body(train);
        assertSame(TestGame.overworld(), body.level());
        // Rails start 2 blocks south of the gate, so a carriage between 2 and 4 blocks south has
        // halted at the near end of the track instead of entering the idle gate.
        assertTrue(body.getZ() > home.getZ() + 2 && body.getZ() < home.getZ() + 4, "held in front of the idle gate: " + body.position());
        assertEquals(0.0, train.speed);

        // Dials the far gate and expects the given status, 9 within one level and 20 across levels
        // in these tests.
        assertEquals(status, GateDialingTest.open(player, home, address, status).connectionStatus());
        // The target speed is set again after the dial so the held train drives on into the open
        // gate.
        train.targetSpeed = CarriageContraptionEntity.TOP_SPEED;
        TestGame.tick(60);
        // body() is called again instead of reusing the old reference, so whatever entity the
        // carriage now has present is the one checked.
        body = body(train);
        assertSame(there, body.level());
        // The far track runs 2 to 16 blocks south of that gate, so a carriage between 2 and 18
        // blocks south is on it or just beyond.
        assertTrue(body.getZ() > away.getZ() + 2 && body.getZ() < away.getZ() + 18, "out of the far gate: " + body.position());
        return train;
    }

    /** Straight rails running south from two blocks in front of the gate, one block above its foot. */
    private static void rails(ServerLevel level, BlockPos gate) {
        // The track block's default state is used for every piece, giving one straight north-south
        // run.
        BlockState rail = Create.TRACK.get().defaultBlockState();
        // Distances 2 to 16 lay 15 track blocks one block above the gate's foot, starting 2 blocks
        // in front of the gate and leaving the gap next to it empty.
        for (int distance = 2; distance <= 16; distance++) level.setBlock(gate.above().south(distance), rail, Block.UPDATE_ALL);
        // Two ticks let the level take in the new track before a train is placed on it.
        TestGame.tick(2);
    }

    /** A one-carriage train carrying the block at cargo, its rear wheel on the rail at rear, heading north. */
    private static Train train(ServerLevel level, BlockPos rear, BlockPos cargo) {
        Contraption contraption = new Contraption();
        // Assembly must succeed from the single cargo block, or the test stops here.
        assertTrue(contraption.assemble(level, cargo));
        // Removing the assembled blocks from the level leaves the block only inside the
        // contraption, so the carriage carries the sole copy.
        contraption.removeBlocksFromWorld(level, BlockPos.ZERO);
        // One bogey made of two new travelling points and a spacing of 2 forms the single
        // carriage.
        Carriage carriage = new Carriage(new CarriageBogey(new TravellingPoint(), new TravellingPoint()), 2, contraption);
        Train train = new Train(Create.RAILWAYS.graph(), List.of(carriage), List.of());
        // Relocation puts the rear wheel on the rail at rear and points the train along (0, 0,
        // -1), which is north toward the gate; it must succeed.
        assertTrue(TrainRelocator.relocate(train, level, rear, null, false, new Vec3(0, 0, -1), false));
        // Registering the train in Create's railways is what makes it tick, and it is also what
        // the cleanup after each test clears.
        Create.RAILWAYS.addTrain(train);
        return train;
    }

    private static CarriageContraptionEntity body(Train train) {
        List<CarriageContraptionEntity> bodies = new ArrayList<>();
        // Collects the live entities of the first and only carriage.
        train.carriages.getFirst().forEachPresentEntity(bodies::add);
        // Exactly one entity is required, so a carriage with no body or with copies in more than
        // one place fails here.
        assertEquals(1, bodies.size());
        return bodies.getFirst();
    }
}
