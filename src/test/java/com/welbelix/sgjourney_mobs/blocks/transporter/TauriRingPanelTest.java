/*
 * Tests a Tau'ri ring panel against transport rings placed three blocks west of it, and in most
 * tests a second set seven blocks further south. Each test ticks the overworld so the rings can
 * register, opens or drives the panel, and then checks the panel's ringsPos list, its button
 * identities and labels, the chat lines of the ring debug command, or where the player ends up. A
 * native Goa'uld panel entity is also built by hand and ticked through
 * TransporterControllerEntity.tick. The runAs helper isolates the chat output of a single command.
 */
package com.welbelix.sgjourney_mobs.blocks.transporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.transporter.TauriRingPanelEntity;
import com.welbelix.sgjourney_mobs.menu.TauriRingPanelMenu;
import com.welbelix.sgjourney_mobs.network.ServerboundTauriRingPanelUpdatePacket;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.block_entities.transporter_controller.GoauldRingPanelEntity;
import net.povstalec.sgjourney.common.block_entities.transporter_controller.TransporterControllerEntity;
import net.povstalec.sgjourney.common.init.ItemInit;
import org.junit.jupiter.api.Test;
import com.welbelix.sgjourney_mobs.network.ServerboundRenameRingDestinationPacket;

/** Tau'ri ring panel destinations (live refresh, renamed labels), the /sgmobs_ring_debug command; normal rings still beam. */
class TauriRingPanelTest {
    /**
     * Every test here works in this one shared overworld, each at the base that BlockPlay.area()
     * returns.
     */
    private final ServerLevel level = TestGame.overworld();

    /**
     * The message count is taken before the command runs, so only lines the command itself sends
     * are returned. If the command is refused, the result holds only whatever error text the
     * player got, possibly nothing.
     */
    private List<String> runAs(ServerPlayer player, String command) {
        int before = player.getReceivedMessages().size();
        // The command goes through the server's dispatcher with the player's own command source,
        // so the player's permission level decides whether it runs.
        TestGame.server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        List<Component> received = player.getReceivedMessages();
        return received.subList(before, received.size()).stream().map(Component::getString).toList();
    }

    @Test
    void panelListsTheOtherRingsAndTheDebugCommandReportsThem() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("ring_op", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), base.west(3).below());
        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), base.west(3).south(7).below());
        BlockPlay.place(player, new ItemStack(ModBlocks.TAURI_RING_PANEL.get()), base.below());
        TauriRingPanelEntity panel = assertInstanceOf(TauriRingPanelEntity.class, level.getBlockEntity(base));
        // Two ticks give both rings their first tick, which is when a new ring joins the network,
        // before the panel is used.
        BlockPlay.tickOverworld(2);

        // Using the panel opens its menu with the far ring as a destination.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        assertInstanceOf(TauriRingPanelMenu.class, player.containerMenu);
        // The far ring's position is taken from its placement: the item goes against far.below(),
        // so the block sits at base.west(3).south(7).
        assertTrue(panel.ringsPos.contains(base.west(3).south(7)));
        player.closeContainer();

        // The debug command needs permission 2, then names the nearest ring, its panel and the destination.
        assertTrue(runAs(player, "sgmobs_ring_debug").stream().noneMatch(line -> line.startsWith("Source ID=")));
        player.setPermissionLevel(2);
        List<String> lines = runAs(player, "sgmobs_ring_debug");
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("Source ID=") && line.contains("block=" + base.west(3))), lines.toString());
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("Panel=TauriRingPanelEntity")), lines.toString());
        // Both rings share x and y, and their z values differ by 7. The formatted distance is
        // therefore 7 with two decimals.
        assertTrue(lines.stream().anyMatch(line -> line.contains("distance=7.00")), lines.toString());
    }

    /** The label screen's Save sends a rename for the destination the player saw; a stale one is ignored, a blank one restores the ring's name. */
    @Test
    void aDestinationIsRenamedOnlyAsSeenAndABlankLabelRestoresIt() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("ring_namer", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), base.west(3).below());
        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), base.west(3).south(7).below());
        BlockPlay.place(player, new ItemStack(ModBlocks.TAURI_RING_PANEL.get()), base.below());
        TauriRingPanelEntity panel = (TauriRingPanelEntity) level.getBlockEntity(base);
        BlockPlay.tickOverworld(2);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        // buttonIdentity(0) captures destination 0 as the opened panel shows it. A rename must
        // carry this tag to be applied.
        var seen = panel.buttonIdentity(0);
        assertFalse(seen.isEmpty());

        // The label is trimmed before it is stored: "  Alpha Site  " becomes "Alpha Site".
        BlockPlay.clientSends(player, new ServerboundRenameRingDestinationPacket(base, 0, "  Alpha Site  ", seen));
        assertEquals("Alpha Site", panel.getCustomLabel(0));
        // An empty CompoundTag does not match the captured identity, so this rename is dropped.
        BlockPlay.clientSends(player, new ServerboundRenameRingDestinationPacket(base, 0, "Beta", new net.minecraft.nbt.CompoundTag()));
        assertEquals("Alpha Site", panel.getCustomLabel(0), "a rename for a destination the player no longer sees is ignored");
        // A label of a single space trims to nothing, which clears the custom label back to "".
        BlockPlay.clientSends(player, new ServerboundRenameRingDestinationPacket(base, 0, " ", seen));
        assertEquals("", panel.getCustomLabel(0));
        player.closeContainer();
    }

    /** RingPanelLiveRefreshMixin: an open panel lists a ring placed after it was opened, without being used again. */
    @Test
    void openPanelListsANewRingWithinTenTicks() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("ring_watcher", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), base.west(3).below());
        BlockPlay.place(player, new ItemStack(ModBlocks.TAURI_RING_PANEL.get()), base.below());
        TauriRingPanelEntity panel = (TauriRingPanelEntity) level.getBlockEntity(base);
        BlockPlay.tickOverworld(2);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        // With one ring in range the panel has no other destination, so its list starts empty.
        assertTrue(panel.ringsPos.isEmpty());

        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), base.west(3).south(7).below());
        BlockPlay.tickOverworld(1); // the new ring joins the network on its first tick
        // No use of the panel happens after this. Only these ten ticks can bring the new ring into
        // the open panel's list.
        BlockPlay.tickOverworld(10);
        // Comparing against a one-element list shows that the near ring is not listed and the far
        // ring appears exactly once.
        assertEquals(List.of(base.west(3).south(7)), panel.ringsPos);
    }

    /** NativeRingPanelStateMixin: the controller tick also keeps a native Goa'uld panel's ring buttons current. */
    @Test
    void nativeGoauldPanelGetsItsRingButtonsFromTheControllerTick() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("goauld_op", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), base.west(3).below());
        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), base.west(3).south(7).below());
        BlockPlay.tickOverworld(1);
        // The stand-in has no native panel block, so its ticker (the controller tick) is run by hand each game tick.
        BlockState state = level.getBlockState(base);
        // The entity is built directly, with a null type and the block state found at base.
        // setLevel gives it the same level that the controller tick is called with.
        GoauldRingPanelEntity panel = new GoauldRingPanelEntity(null, base, state);
        panel.setLevel(level);
        // Each pass runs one world tick and then one controller tick on the panel, ten times in
        // total.
        for (int tick = 0; tick < 10; tick++) {
            BlockPlay.tickOverworld(1);
            TransporterControllerEntity.tick(level, base, state, panel);
        }
        AbstractTransportRingsEntity<?> far = (AbstractTransportRingsEntity<?>) level.getBlockEntity(base.west(3).south(7));
        // Button 0 is matched by transporter ID, not by position, to the far ring's ID.
        assertEquals(far.getID(), panel.getButtonAt(0).transporterID());
    }

    /** Pressing a destination beams the player standing on the panel's rings to the other rings (no ship, so the MobileRing mixins keep the normal transport). */
    @Test
    void pressingADestinationBeamsThePlayerStandingOnTheRings() {
        BlockPos base = BlockPlay.area();
        BlockPos near = base.west(3);
        BlockPos far = base.west(3).south(7);
        ServerPlayer player = BlockPlay.player("ring_rider", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), near.below());
        BlockPlay.place(player, new ItemStack(ItemInit.TRANSPORT_RINGS.get()), far.below());
        BlockPlay.place(player, new ItemStack(ModBlocks.TAURI_RING_PANEL.get()), base.below());
        TauriRingPanelEntity panel = (TauriRingPanelEntity) level.getBlockEntity(base);
        BlockPlay.tickOverworld(2);

        // The player is centred on the block above the near rings, where they transport from.
        player.moveTo(near.getX() + 0.5, near.getY() + 1, near.getZ() + 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        // The update packet presses button 0 and carries the identity the panel reports for it.
        BlockPlay.clientSends(player, new ServerboundTauriRingPanelUpdatePacket(base, 0, panel.buttonIdentity(0)));
        TestGame.tick(45);
        // Arrival is checked as the block above the far rings, one block above far.
        assertEquals(far.above(), player.blockPosition());
    }
}
