/*
 * Checks the dialing computer and the stargate display monitor against real stargates from the
 * base mod, set up beside them in the test world. Most tests place a gate, a crystal interface
 * facing it and a computer. They then press the computer's menu buttons with clickMenuButton and
 * read the result from the computer's dialing status and from the gate itself. The monitor tests
 * set network frequencies through the frequency packet or the client screen, then tick the
 * overworld until the monitor's link state settles. The call helper lets a test invoke the
 * peripheral's dialCartouche with plain Java values as its arguments.
 */
package com.welbelix.sgjourney_mobs.blocks.stargate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity.ComputerStatus;
import com.welbelix.sgjourney_mobs.block_entities.stargate.StargateDisplayMonitorBlockEntity;
import com.welbelix.sgjourney_mobs.menu.StargateDisplayMonitorMenu;
import com.welbelix.sgjourney_mobs.network.ServerboundSetDialingNetworkFrequencyPacket;
import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;
import com.welbelix.sgjourney_mobs.stargate.DialingNetworkManager.LinkState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.povstalec.sgjourney.common.init.ItemInit;
import org.junit.jupiter.api.Test;
import com.welbelix.sgjourney_mobs.compat.DialingComputerPeripheral;
import com.welbelix.sgjourney_mobs.menu.DialingComputerMenu;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import java.util.Map;
import net.povstalec.sgjourney.common.block_entities.stargate.AbstractStargateEntity;
import net.povstalec.sgjourney.common.blocks.tech_interface.AbstractInterfaceBlock;
import net.povstalec.sgjourney.common.init.BlockInit;

/** Dialing computer (dialing, buttons, peripheral, incoming iris) and stargate display monitor with its network frequency. */
class DialingComputerAndMonitorTest {
    private final ServerLevel level = TestGame.overworld();

    /**
     * Empties the hand first so the use acts with nothing held.
     */
    private void open(ServerPlayer player, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, pos);
    }

    @Test
    void cartoucheSlotsDialOnlyAValidAddressThroughAnInterface() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("dialer", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.DIALING_COMPUTER.get()), base.below());
        DialingComputerBlockEntity computer = assertInstanceOf(DialingComputerBlockEntity.class, level.getBlockEntity(base));
        open(player, base);
        DialingComputerMenu menu = assertInstanceOf(DialingComputerMenu.class, player.containerMenu);

        ItemStack cartouche = new ItemStack(ItemInit.SANDSTONE_CARTOUCHE.get());
        // programAddress returns true once it has written the address to the cartouche.
        assertTrue(DialingComputerCartouche.programAddress(cartouche, new int[] {1, 2, 3, 4, 5, 6}));
        // The cartouche slot refuses a diamond, so the whole stack of 1 comes back.
        assertEquals(1, computer.getCartouches().insertItem(0, new ItemStack(Items.DIAMOND), false).getCount());
        assertTrue(computer.getCartouches().insertItem(0, cartouche, false).isEmpty());

        // Slot 1 holds nothing: an invalid cartouche. Slot 0 is valid, but no interface is attached.
        assertFalse(menu.clickMenuButton(player, 1));
        assertEquals(ComputerStatus.INVALID_CARTOUCHE, computer.getDialingStatus().status());
        assertFalse(menu.clickMenuButton(player, 0));
        assertEquals(ComputerStatus.NO_INTERFACE, computer.getDialingStatus().status());
        assertTrue(player.getReceivedMessages().stream().anyMatch(m -> m.getString().contains("no_interface")));
        player.closeContainer();

        // Breaking the computer drops its cartouches.
        BlockPlay.breakBlock(player, base);
        // Drops are searched for within two blocks of the broken computer.
        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(2));
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(ItemInit.SANDSTONE_CARTOUCHE.get())));
        // Discarding the drops keeps them from lying in the level after the test.
        drops.forEach(ItemEntity::discard);
    }

    @Test
    void monitorMirrorsTheOneComputerOnItsFrequency() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("watcher", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.STARGATE_DISPLAY_MONITOR.get()), base.below());
        BlockPlay.place(player, new ItemStack(ModBlocks.DIALING_COMPUTER.get()), base.east(2).below());
        StargateDisplayMonitorBlockEntity monitor = assertInstanceOf(StargateDisplayMonitorBlockEntity.class, level.getBlockEntity(base));
        DialingComputerBlockEntity computer = (DialingComputerBlockEntity) level.getBlockEntity(base.east(2));

        // The frequency packet counts only for the device whose menu the sender has open.
        BlockPlay.clientSends(player, new ServerboundSetDialingNetworkFrequencyPacket(base, 4242, ""));
        // 1701 is the monitor's starting frequency, kept because the menu is not open yet.
        assertEquals(1701, monitor.getNetworkFrequency());
        open(player, base);
        assertInstanceOf(StargateDisplayMonitorMenu.class, player.containerMenu);
        BlockPlay.clientSends(player, new ServerboundSetDialingNetworkFrequencyPacket(base, 70000, ""));
        // 70000 is above 65535, so it is refused even with the menu open.
        assertEquals(1701, monitor.getNetworkFrequency());
        BlockPlay.clientSends(player, new ServerboundSetDialingNetworkFrequencyPacket(base, 4242, ""));
        assertEquals(4242, monitor.getNetworkFrequency());
        BlockPlay.tickOverworld(8);
        // No computer is on 4242 yet, so the monitor reports the signal lost.
        assertEquals(LinkState.SIGNAL_LOST, monitor.getLinkState());

        // Opening the computer's menu replaces the monitor's as the player's open menu, so the
        // next packet counts for the computer.
        open(player, base.east(2));
        BlockPlay.clientSends(player, new ServerboundSetDialingNetworkFrequencyPacket(base.east(2), 4242, ""));
        assertEquals(4242, computer.getNetworkFrequency());
        BlockPlay.tickOverworld(8);
        // With exactly one computer on 4242, the monitor connects.
        assertEquals(LinkState.CONNECTED, monitor.getLinkState());
        // It shows that computer's state: no interface attached yet.
        assertEquals(ComputerStatus.NO_INTERFACE, monitor.getSnapshot().status());

        // A second computer on the same frequency is a conflict; once it is gone the link returns.
        level.setBlock(base.west(2), ModBlocks.DIALING_COMPUTER.get().defaultBlockState(), 3);
        ((DialingComputerBlockEntity) level.getBlockEntity(base.west(2))).setNetworkFrequency(4242);
        BlockPlay.tickOverworld(8);
        assertEquals(LinkState.FREQUENCY_CONFLICT, monitor.getLinkState());
        BlockPlay.breakBlock(player, base.west(2));
        BlockPlay.breakBlock(player, base.east(2));
        // With both computers gone, the monitor falls back to signal lost.
        BlockPlay.tickOverworld(16);
        assertEquals(LinkState.SIGNAL_LOST, monitor.getLinkState());
        player.closeContainer();
    }

    /** The monitor's "Network" screen: Done sends a frequency in 1-65535 for the open device, and stays open on a bad one. */
    @Test
    void networkScreenSendsOnlyAValidFrequency() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("tuner", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.STARGATE_DISPLAY_MONITOR.get()), base.below());
        StargateDisplayMonitorBlockEntity monitor = (StargateDisplayMonitorBlockEntity) level.getBlockEntity(base);
        open(player, base);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // Makes this server player the one behind the screen's client sends while the test runs;
        // the finally block unsets it.
        net.neoforged.neoforge.network.registration.NetworkRegistry.setServerPlayerOfClient(() -> player);
        try {
            minecraft.setScreen(new com.welbelix.sgjourney_mobs.client.screen.NetworkFrequencyScreen(null, base, monitor.getNetworkFrequency()));
            var screen = minecraft.screen;
            var box = (net.minecraft.client.gui.components.EditBox) screen.children().stream()
                    .filter(net.minecraft.client.gui.components.EditBox.class::isInstance).findFirst().orElseThrow();
            var done = (net.minecraft.client.gui.components.Button) screen.children().stream()
                    .filter(w -> w instanceof net.minecraft.client.gui.components.Button b && b.getMessage().getString().equals("gui.done"))
                    .findFirst().orElseThrow();
            // 0 is outside 1-65535, so nothing changes and the screen stays open.
            box.setValue("0");
            done.onPress();
            assertEquals(1701, monitor.getNetworkFrequency());
            assertTrue(minecraft.screen == screen, "a bad frequency keeps the screen open");
            box.setValue("6553");
            done.onPress();
            assertEquals(6553, monitor.getNetworkFrequency());
        } finally {
            net.neoforged.neoforge.network.registration.NetworkRegistry.setServerPlayerOfClient(() -> null);
            minecraft.setScreen(null);
            player.closeContainer();
        }
    }

    /** A cartouche dials the gate behind an adjacent interface: PAUSE (102) holds it, STOP (103) aborts, the computer's peripheral dials it to a wormhole, DISCONNECT (100) closes it. */
    @Test
    void cartoucheDialsTheGateBehindAnAdjacentInterfaceAndTheButtonsStopAndDisconnect() throws Exception {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("gateroom", base.north(2), Direction.SOUTH);
        // The target gate is six blocks east and the dialing gate two east. An interface one block
        // east faces the dialing gate.
        level.setBlock(base.east(6), BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> target = (AbstractStargateEntity<?>) level.getBlockEntity(base.east(6));
        target.generate();
        level.setBlock(base.east(2), BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> gate = (AbstractStargateEntity<?>) level.getBlockEntity(base.east(2));
        gate.generate();
        // Gives the dialing gate energy before it dials.
        gate.getEnergyStorage().setEnergy(100_000L);
        level.setBlock(base.east(), ModBlocks.TAURI_CRYSTAL_INTERFACE.get().defaultBlockState().setValue(AbstractInterfaceBlock.FACING, Direction.EAST), 3);
        BlockPlay.place(player, new ItemStack(ModBlocks.DIALING_COMPUTER.get()), base.below());
        DialingComputerBlockEntity computer = (DialingComputerBlockEntity) level.getBlockEntity(base);
        // The cartouche holds the target's 9-chevron address without its point of origin.
        int[] symbols = target.get9ChevronAddress().withoutPointOfOrigin();
        ItemStack cartouche = new ItemStack(ItemInit.SANDSTONE_CARTOUCHE.get());
        assertTrue(DialingComputerCartouche.programAddress(cartouche, symbols));
        computer.getCartouches().insertItem(0, cartouche, false);

        open(player, base);
        DialingComputerMenu menu = assertInstanceOf(DialingComputerMenu.class, player.containerMenu);
        assertTrue(menu.clickMenuButton(player, 0));
        assertEquals(ComputerStatus.DIALING, computer.getDialingStatus().status());
        BlockPlay.tickOverworld(30);
        // PAUSE (102) holds the dial where it is until pressed again.
        assertTrue(menu.clickMenuButton(player, DialingComputerMenu.PAUSE_BUTTON_ID));
        assertEquals(ComputerStatus.DIALING_PAUSED, computer.getDialingStatus().status());
        // Counts the symbols already encoded when paused; 100 paused ticks must not add any.
        int encoded = gate.getAddress().getLength();
        BlockPlay.tickOverworld(100);
        assertEquals(encoded, gate.getAddress().getLength());
        assertTrue(menu.clickMenuButton(player, DialingComputerMenu.PAUSE_BUTTON_ID));
        assertEquals(ComputerStatus.DIALING, computer.getDialingStatus().status());
        BlockPlay.tickOverworld(100);
        assertTrue(gate.getAddress().getLength() > encoded, "the dial goes on after resuming");
        assertTrue(menu.clickMenuButton(player, DialingComputerMenu.STOP_BUTTON_ID));
        assertEquals(ComputerStatus.IDLE, computer.getDialingStatus().status());
        assertEquals(0, gate.getAddress().getLength(), "a stopped dial leaves no symbols on the gate");

        DialingComputerPeripheral peripheral = assertInstanceOf(DialingComputerPeripheral.class,
                level.getCapability(PeripheralCapability.get(), base, Direction.UP));
        Map<Double, Integer> table = new java.util.HashMap<>();
        int[] full = target.get9ChevronAddress().toArray();
        // The table maps 1-based Double keys, the way Lua tables arrive in Java, to the full
        // address with the origin included.
        for (int i = 0; i < full.length; i++) table.put((double) (i + 1), full[i]);
        // Changing the first symbol to another value (1 becomes 2, anything else becomes 1) gives
        // a table that no longer matches the cartouche. dialCartouche then answers
        // cartouche_changed in its second result.
        full[0] = full[0] == 1 ? 2 : 1;
        Map<Double, Integer> stale = new java.util.HashMap<>(table);
        stale.put(1.0, full[0]);
        assertEquals("cartouche_changed", call(peripheral, 1.0, stale)[1]);
        // The matching table starts the dial, and the first result is true.
        assertEquals(true, call(peripheral, 1.0, table)[0]);
        // Ticks one at a time, up to 1500 ticks, until the wormhole is connected.
        for (int i = 0; i < 1500 && computer.getDialingStatus().status() != ComputerStatus.CONNECTED; i++) BlockPlay.tickOverworld(1);
        assertEquals(ComputerStatus.CONNECTED, computer.getDialingStatus().status());
        assertTrue(gate.isConnected() && target.isConnected());
        assertEquals("connected", peripheral.getDialingStatus().get("status"));

        assertTrue(menu.clickMenuButton(player, DialingComputerMenu.DISCONNECT_BUTTON_ID));
        // Two ticks after DISCONNECT, both ends are closed.
        BlockPlay.tickOverworld(2);
        assertFalse(gate.isConnected() || target.isConnected());
        player.closeContainer();
    }

    /** Dialling Lantea on a gate of a later generation raises the interface's energy target for the whole dial; STOP (103) puts the earlier one back. */
    @Test
    void dialingLanteaKeepsTheRaisedEnergyTargetWhileTheDialRuns() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("lantean", base.north(2), Direction.SOUTH);
        level.setBlock(base.east(2), BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        AbstractStargateEntity<?> gate = (AbstractStargateEntity<?>) level.getBlockEntity(base.east(2));
        gate.generate();
        gate.getEnergyStorage().setEnergy(100_000L);
        level.setBlock(base.east(), ModBlocks.TAURI_CRYSTAL_INTERFACE.get().defaultBlockState().setValue(AbstractInterfaceBlock.FACING, Direction.EAST), 3);
        var device = (net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity) level.getBlockEntity(base.east());
        // The interface's energy target before any dial, kept for comparison after STOP.
        long earlier = device.getEnergyTarget();
        BlockPlay.place(player, new ItemStack(ModBlocks.DIALING_COMPUTER.get()), base.below());
        DialingComputerBlockEntity computer = (DialingComputerBlockEntity) level.getBlockEntity(base);
        ItemStack cartouche = new ItemStack(ItemInit.SANDSTONE_CARTOUCHE.get());
        assertTrue(DialingComputerCartouche.programAddress(cartouche, new int[] {18, 20, 1, 15, 14, 7, 19}));
        computer.getCartouches().insertItem(0, cartouche, false);

        open(player, base);
        DialingComputerMenu menu = assertInstanceOf(DialingComputerMenu.class, player.containerMenu);
        assertTrue(menu.clickMenuButton(player, 0));
        BlockPlay.tickOverworld(30);
        assertEquals(ComputerStatus.DIALING, computer.getDialingStatus().status());
        // Thirty ticks into the dial, the raised target still holds.
        assertEquals(100_000_000_000L, device.getEnergyTarget(), "the raised target lasts while the dial runs");
        assertTrue(menu.clickMenuButton(player, DialingComputerMenu.STOP_BUTTON_ID));
        assertEquals(earlier, device.getEnergyTarget());
        player.closeContainer();
    }

    /** An incoming wormhole: the computer keeps the iris open for the kawoosh, then closes it; IRIS (101) opens it by hand for the rest of the visit. */
    @Test
    void anIncomingWormholeClosesTheIrisAfterTheKawooshUnlessOpenedByHand() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("guard", base.north(2), Direction.SOUTH);
        level.setBlock(base.east(2), BlockInit.MILKY_WAY_STARGATE.get().defaultBlockState(), 3);
        var gate = (net.povstalec.sgjourney.common.block_entities.stargate.IrisStargateEntity<?>) level.getBlockEntity(base.east(2));
        gate.generate();
        gate.getEnergyStorage().setEnergy(100_000L);
        // Fits the gate with an iris item made in the test, so the computer has an iris to work.
        gate.irisInfo().setIris(new ItemStack(new net.povstalec.sgjourney.common.items.StargateIrisItem(new net.minecraft.world.item.Item.Properties(),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("test", "iris"), () -> 100)));
        level.setBlock(base.east(), ModBlocks.TAURI_CRYSTAL_INTERFACE.get().defaultBlockState().setValue(AbstractInterfaceBlock.FACING, Direction.EAST), 3);
        BlockPlay.place(player, new ItemStack(ModBlocks.DIALING_COMPUTER.get()), base.below());
        DialingComputerBlockEntity computer = (DialingComputerBlockEntity) level.getBlockEntity(base);

        // Starts an incoming connection at this gate directly, with no dialing gate; the callback
        // overrides nothing.
        assertEquals(com.welbelix.sgjourney_mobs.stargate.ConnectionStartResult.STARTED, com.welbelix.sgjourney_mobs.stargate.StargateConnectionManager
                .startIncomingAtGate(TestGame.server(), gate.getStargate(), "t3_incoming", 200, new com.welbelix.sgjourney_mobs.stargate.StargateConnectionManager.ConnectionCallback() { }));
        // This test advances the whole server with TestGame.tick, where the others tick only the
        // overworld.
        TestGame.tick(1);
        assertEquals(ComputerStatus.INCOMING_KAWOOSH, computer.getDialingStatus().status());
        assertEquals(0, gate.irisInfo().getIrisProgress(), "open while the wormhole forms");
        // Ticks up to 300 times until the computer reports the visit secured, by which time the
        // iris must be closed.
        for (int i = 0; i < 300 && computer.getDialingStatus().status() != ComputerStatus.INCOMING_SECURED; i++) TestGame.tick(1);
        assertTrue(gate.irisInfo().isIrisClosed());

        open(player, base);
        assertTrue(((DialingComputerMenu) player.containerMenu).clickMenuButton(player, DialingComputerMenu.IRIS_BUTTON_ID));
        // Waits, up to 100 ticks, for the iris to open fully.
        for (int i = 0; i < 100 && gate.irisInfo().getIrisProgress() > 0; i++) TestGame.tick(1);
        assertEquals(ComputerStatus.INCOMING_MANUAL_OPEN, computer.getDialingStatus().status());
        assertEquals(0, gate.irisInfo().getIrisProgress(), "kept open by hand");
        player.closeContainer();
        // Ends the incoming connection so it does not outlast the test.
        gate.resetStargate(net.povstalec.sgjourney.common.sgjourney.StargateInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT);
    }

    /**
     * Wraps plain values as IArguments: count is their number, and get returns null past the end.
     * A LuaException becomes an AssertionError, so a failing call fails the test and keeps the
     * cause.
     */
    private static Object[] call(DialingComputerPeripheral peripheral, Object... values) {
        try {
            return peripheral.dialCartouche(new IArguments() {
                @Override public int count() { return values.length; }
                @Override public Object get(int index) { return index < values.length ? values[index] : null; }
            });
        } catch (dan200.computercraft.api.lua.LuaException e) {
            throw new AssertionError(e);
        }
    }
}
