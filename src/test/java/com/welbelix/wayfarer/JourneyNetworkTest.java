/*
 * Checks the link between wayfarer gates and the Stargate Journey mod. A sneak-click shows the
 * gate's nine-symbol Journey address, and the frame answers the Journey stargate capability with a
 * JourneyGate twin. Dials are tested from a wayfarer gate to another wayfarer gate and to a native
 * Journey gate, where a pig is then sent through. Further tests have a Tauri crystal interface
 * power the gate and act as a computer peripheral, and a Journey DHD drive a wayfarer gate through
 * faked client packets built by clientSends. One more test covers the Kara Kesh's behaviour with
 * and without a mode set.
 */
package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;

import dan200.computercraft.api.peripheral.PeripheralCapability;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.povstalec.sgjourney.api.stargate.Stargate;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.blocks.tech_interface.AbstractInterfaceBlock;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.init.BlockInit;
import net.povstalec.sgjourney.common.init.DataComponentInit;
import net.povstalec.sgjourney.common.init.ItemInit;
import net.povstalec.sgjourney.common.items.KaraKeshItem;
import net.povstalec.sgjourney.common.packets.ServerboundDHDUpdatePacket;
import net.povstalec.sgjourney.common.sgjourney.Address;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each wayfarer gate has a 9-symbol Stargate Journey twin that other gates dial through the Journey network; Journey interfaces serve it. */
class JourneyNetworkTest {
    /**
     * Takes down the wayfarer gates and t1_ players after each test; the tests that place native
     * Journey blocks remove those themselves.
     */
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    /**
     * The sneak-click line starts with this text, followed by the nine symbols joined by dashes.
     */
    private static final String LABEL = "SGJourney 9-symbol (this gate): ";

    @Test
    void aDhdDialsTheJourneyAddressOfAnotherWayfarerGate() {
        BlockPos home = new BlockPos(24000, 100, 24000);
        BlockPos away = new BlockPos(24000, 100, 24040);
        var player = GateSite.floorAndPlayer("t1_journey", away, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), away);
        // Only a sneak-click prints the Journey line, and sneaking is switched off again so later
        // clicks are plain.
        player.setShiftKeyDown(true);
        GateSite.use(player, away, Direction.SOUTH);
        player.setShiftKeyDown(false);
        // orElseThrow fails the test if no line with the label was shown.
        String line = GateSite.messages(player).stream().filter(text -> text.startsWith(LABEL)).findFirst().orElseThrow();
        int[] address = Arrays.stream(line.substring(LABEL.length()).split("-")).mapToInt(Integer::parseInt).toArray();
        assertEquals(9, address.length);

        // The gate's frame answers as a Journey stargate with that address.
        var level = TestGame.overworld();
        // Cell (2, 1) is a frame part away from the anchor, so the capability is shown to come
        // from the frame as well.
        var twin = level.getCapability(Stargate.STARGATE_CAPABILITY_BLOCK, GateStructure.position(away, Direction.SOUTH, 2, 1), null);
        assertInstanceOf(JourneyGate.class, twin);
        // The nine shown symbols must equal the twin's 9-chevron address once extended with the
        // point of origin.
        assertArrayEquals(Address.Immutable.extendWithPointOfOrigin(((JourneyGate) twin).get9ChevronAddress()).toArray(), address);

        GateSite.charge(away, null);
        // dialFromNewGate builds and charges the home gate and its DHD, then dials; the console is
        // expected to report status 4, and the player's messages serve as the failure text.
        assertEquals(4, GateSite.dialFromNewGate(player, home, address).status(), GateSite.messages(player).toString());
        GateBlockEntity source = (GateBlockEntity) level.getBlockEntity(home);
        GateBlockEntity target = (GateBlockEntity) level.getBlockEntity(away);
        // A Journey session on the source shows the dial went through the Journey network rather
        // than the gates' own link.
        assertNotNull(source.journeySession());
        // Waits up to 1200 ticks for status 9, and then checks that the target side reports 16.
        for (int i = 0; i < 1200 && source.connectionStatus() != 9; i++) TestGame.tick(1);
        assertEquals(9, source.connectionStatus());
        assertEquals(16, target.connectionStatus());
    }

    @Test
    void aDhdDialsAStargateJourneyGateAPlayerJustPlaced() {
        BlockPos home = new BlockPos(24100, 100, 24000);
        BlockPos away = new BlockPos(24100, 100, 24040);
        var player = GateSite.floorAndPlayer("t1_journey_native", away, 6);
        // This places the Journey mod's own Milky Way stargate, not a wayfarer gate, at the far
        // spot.
        GateSite.place(player, ItemInit.MILKY_WAY_STARGATE.get(), away);
        var level = TestGame.overworld();
        // The native gate's 9-chevron address is used as it is, without the point-of-origin
        // extension used for the wayfarer twin.
        int[] address = ((AbstractStargateEntity<?>) level.getBlockEntity(away)).get9ChevronAddress().toArray();

        GateSite.dialFromNewGate(player, home, address);
        GateBlockEntity source = (GateBlockEntity) level.getBlockEntity(home);
        assertNotNull(source.journeySession(), GateSite.messages(player).toString());
        for (int i = 0; i < 1200 && source.connectionStatus() != 9; i++) TestGame.tick(1);
        assertEquals(9, source.connectionStatus());

        // Once the wormhole is open, a pig walking into the back of the gate (it faces south) stays; walking into its
        // front, it arrives in front of the Journey gate.
        var connection = StargateNetwork.get(TestGame.server()).getConnection(source.journeySession());
        // Waits up to 400 ticks until the connection reports a positive open time, so the pig
        // meets an open wormhole.
        for (int i = 0; i < 400 && connection.getOpenTime() <= 0; i++) TestGame.tick(1);
        Pig pig = new Pig(EntityType.PIG, level);
        level.addFreshEntity(pig);
        // The home gate faces south, so z -0.2 puts the pig just north of it, at the back, and z
        // 1.2 puts it just south, at the front.
        for (double z : new double[] {-0.2, 1.2}) {
            pig.moveTo(home.getX() + 0.5, home.getY() + 1.5, home.getZ() + z, 0.0F, 0.0F);
            // The pig is pushed into the gate: south from the back and north from the front.
            pig.setDeltaMovement(0.0, 0.0, z < 0 ? 0.5 : -0.5);
            TestGame.tick(3);
            // Only the back run is checked in the loop; after the front run the pig is expected at
            // the far gate, which the lines below check.
            if (z < 0) assertTrue(pig.position().distanceTo(home.getCenter()) < 3.0, "sent through the back: " + pig.position());
        }
        AbstractStargateEntity<?> journey = (AbstractStargateEntity<?>) level.getBlockEntity(away);
        Vec3 offset = pig.position().subtract(journey.getCenter());
        // The pig must be within 5 blocks of the Journey gate's centre and more than half a block
        // out along its facing normal, meaning in front of it.
        assertTrue(offset.length() < 5.0 && offset.dot(Vec3.atLowerCornerOf(journey.getDirection().getNormal())) > 0.5, pig.position().toString());
        pig.discard();
        // The native gate is removed here because removeGates only takes down GateBlockEntity
        // gates.
        level.removeBlock(away, false);
    }

    @Test
    void aJourneyInterfaceFacingAGateFeedsItAndOffersItToComputers() {
        BlockPos anchor = new BlockPos(24100, 100, 24000);
        var player = GateSite.floorAndPlayer("t1_journey_interface", anchor, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), anchor);
        var level = TestGame.overworld();
        GateBlockEntity gate = (GateBlockEntity) level.getBlockEntity(anchor);
        BlockPos at = anchor.north();
        // The interface stands north of the anchor and faces south, toward the gate.
        level.setBlock(at, ModBlocks.TAURI_CRYSTAL_INTERFACE.get().defaultBlockState().setValue(AbstractInterfaceBlock.FACING, Direction.SOUTH), 3);
        TauriCrystalInterfaceEntity device = (TauriCrystalInterfaceEntity) level.getBlockEntity(at);

        // A computer asking the interface's north side must get a JourneyPeripheral, and its
        // methods must include getIrisProgress.
        var peripheral = level.getCapability(PeripheralCapability.get(), at, Direction.NORTH);
        assertInstanceOf(JourneyPeripheral.class, peripheral);
        assertTrue(Arrays.asList(((JourneyPeripheral) peripheral).getMethodNames()).contains("getIrisProgress"));

        GateSite.charge(at, Direction.NORTH);
        // One tick after the target is set, both the gate and the interface hold exactly 30 000.
        device.setEnergyTarget(30_000L);
        TestGame.tick(1);
        assertEquals(30_000L, gate.power().getTrueEnergyStored(), "the interface tops the gate up to its target");
        assertEquals(30_000L, device.getEnergyBlockEnergy());

        // Removing the gate must turn the interface back into a plain peripheral for computers.
        level.removeBlock(anchor, false);
        assertFalse(level.getCapability(PeripheralCapability.get(), at, Direction.NORTH) instanceof JourneyPeripheral,
                "with the gate gone the computer sees a plain interface again");
    }

    @Test
    void aKaraKeshWithoutAModeDoesNothingToAMob() {
        var player = GateSite.floorAndPlayer("t1_kara_kesh", new BlockPos(24200, 100, 24000), 3);
        var mob = ModEntities.UNAS.get().create(TestGame.overworld());
        // The mob stands 2 blocks east of the player, within reach of the interaction.
        mob.moveTo(player.getX() + 2, player.getY(), player.getZ(), 0.0F, 0.0F);
        TestGame.overworld().addFreshEntity(mob);
        ItemStack kesh = new ItemStack(new KaraKeshItem(new Item.Properties()));
        player.setItemInHand(InteractionHand.MAIN_HAND, kesh);
        // With no mode set, using the Kara Kesh on the mob passes and starts no cooldown.
        assertEquals(InteractionResult.PASS, player.interactOn(mob, InteractionHand.MAIN_HAND));
        assertFalse(player.getCooldowns().isOnCooldown(kesh.getItem()));

        // Setting the terror mode to false still counts as a mode, so the next use is handled and
        // starts a cooldown.
        kesh.set(DataComponentInit.TERROR_MODE, false);
        assertTrue(player.interactOn(mob, InteractionHand.MAIN_HAND).consumesAction(), "a set mode uses the device as before");
        assertTrue(player.getCooldowns().isOnCooldown(kesh.getItem()));
        mob.discard();
    }

    private static void clientSends(ServerPlayer player, CustomPacketPayload payload) {
        // Points the server-player-of-client hook at the given player only while sending, so the
        // packet arrives as if from that player's client; finally clears it even if sending
        // throws.
        NetworkRegistry.setServerPlayerOfClient(() -> player);
        try {
            PacketDistributor.sendToServer(payload);
        } finally {
            NetworkRegistry.setServerPlayerOfClient(() -> null);
        }
    }

    @Test
    void aJourneyDhdBesideAGateDrivesItForPlayersAtTheConsoleAndLetsGoWhenBroken() {
        BlockPos home = new BlockPos(24300, 100, 24000);
        BlockPos away = home.offset(0, 0, 40);
        var player = GateSite.floorAndPlayer("t1_journey_dhd", away, 6);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), away);
        // A second player starts on the home floor and is then moved 20.5 blocks north of home,
        // far from the DHD, to test the range check.
        ServerPlayer far = GateSite.floorAndPlayer("t1_journey_dhd_far", home, 6);
        far.moveTo(home.getX() + 0.5, home.getY(), home.getZ() - 20.5);
        player.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 3.5, 180.0F, 0.0F);
        GateSite.place(player, Wayfarer.GATE_ITEM.get(), home);
        GateSite.charge(home, null);
        GateSite.charge(away, null);
        var level = TestGame.overworld();
        GateBlockEntity source = (GateBlockEntity) level.getBlockEntity(home);
        // Registering the far gate with the bridge yields its Journey twin, and the point of
        // origin is added to make the nine symbols to press.
        int[] address = Address.Immutable.extendWithPointOfOrigin(
                JourneyNetworkBridge.register((GateBlockEntity) level.getBlockEntity(away)).get9ChevronAddress()).toArray();

        BlockPos dhd = home.south(5);
        level.setBlock(dhd, BlockInit.MILKY_WAY_DHD.get().defaultBlockState(), 3);
        // Twenty ticks let the new DHD find the gate beside it before its status is read.
        TestGame.tick(20);
        AbstractDHDEntity<?> console = (AbstractDHDEntity<?>) level.getBlockEntity(dhd);
        // The DHD's last status line names the home gate, and the gate records the DHD's position
        // in return.
        assertEquals("SG Mobs gate: " + home.toShortString(), console.getStatus().getLast().getString());
        assertEquals(dhd, source.nativeDhdPosition());

        clientSends(far, new ServerboundDHDUpdatePacket(dhd, address[0]));
        // The far player's press must leave the gate's input untouched.
        assertTrue(source.interfaceInput().isEmpty(), "a press from 20 blocks away is ignored");
        // Pressing all nine symbols from the nearby player is enough to open a Journey session; no
        // separate dial button is sent.
        for (int symbol : address) clientSends(player, new ServerboundDHDUpdatePacket(dhd, symbol));
        assertNotNull(source.journeySession(), GateSite.messages(player).toString());

        level.destroyBlock(dhd, false);
        // Breaking the DHD clears the gate's record of it.
        assertNull(source.nativeDhdPosition());
    }

    @Test
    void aJourneyDhdBesideAJourneyGateEncodesOnIt() {
        BlockPos home = new BlockPos(24400, 100, 24000);
        ServerPlayer player = GateSite.floorAndPlayer("t1_journey_native", home, 6);
        var level = TestGame.overworld();
        // The Journey stargate is set straight into the level, and 20 ticks let the DHD five
        // blocks south find it.
        level.setBlock(home, BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        BlockPos dhd = home.south(5);
        level.setBlock(dhd, BlockInit.MILKY_WAY_DHD.get().defaultBlockState(), 3);
        TestGame.tick(20);
        clientSends(player, new ServerboundDHDUpdatePacket(dhd, 5));
        // The single press of symbol 5 is encoded on the native gate's address.
        assertArrayEquals(new int[] {5}, ((AbstractStargateEntity<?>) level.getBlockEntity(home)).getAddress().toArray());
        level.removeBlock(home, false);
        level.removeBlock(dhd, false);
    }
}
