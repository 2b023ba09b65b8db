/*
 * Runs the party flow through network packets and client screens. setServerPlayerOfClient chooses
 * which server player the next serverbound packet is attributed to, and the one test client
 * receives the prompts and opens the screens. A start request is checked for a nearby terminal, a
 * known dungeon and a numeric seed before generation begins. The host and accepted guests are then
 * moved to DungeonPartyManager.DUNGEON_LEVEL, and abandon brings a player back to where they
 * started. Invites cover a decline by closing the screen, a refused stale prompt and an acceptance
 * that leads into the run; the last test keeps typed text through a lobby resize.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.network.ServerboundAbandonDungeonRunPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundStartDungeonPartyPacket;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import com.welbelix.sgjourney_mobs.client.screen.DungeonInviteScreen;
import com.welbelix.sgjourney_mobs.network.ServerboundSendDungeonInvitesPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import com.welbelix.sgjourney_mobs.client.screen.DungeonLobbyScreen;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A party run started from the lobby terminal builds an instance, brings the host in and lets them leave; invitees accept or decline on their invite screen. */
class DungeonPartyRunTest {
    @Test
    void hostEntersTheGeneratedInstanceAndLeavesHome() {
        var level = TestGame.overworld();
        ServerPlayer host = TestGame.player("T4PartyHost");
        // Serverbound packets sent below are handled as if this host had sent them.
        NetworkRegistry.setServerPlayerOfClient(() -> host);
        host.teleportTo(level, 3000.5, 64, 3000.5, 0, 0);
        BlockPos terminal = new BlockPos(3002, 64, 3000);

        // With no lobby block at the position yet, the request is refused with the "Move closer"
        // message even though the host stands two blocks away.
        PacketDistributor.sendToServer(new ServerboundStartDungeonPartyPacket(terminal, "sgjourney_mobs:example", List.of(), "42", 1));
        assertTrue(CommandPlay.messages(host).contains("Move closer to the Dungeon Director terminal."), "no terminal there yet");
        level.setBlock(terminal, ModBlocks.DUNGEON_LOBBY.get().defaultBlockState(), 3);
        // Each bad field is reported on its own: first an unknown dungeon id, then a seed that is
        // not a whole number.
        PacketDistributor.sendToServer(new ServerboundStartDungeonPartyPacket(terminal, "sgjourney_mobs:nothing", List.of(), "42", 1));
        assertTrue(CommandPlay.messages(host).contains("That dungeon is not available."));
        PacketDistributor.sendToServer(new ServerboundStartDungeonPartyPacket(terminal, "sgjourney_mobs:example", List.of(), "forty", 1));
        assertTrue(CommandPlay.messages(host).contains("The dungeon seed must be a whole number."));

        // The last argument is the difficulty level; 3 gives +10%. With no invitees, the counts of
        // accepted and pending players are both 0.
        PacketDistributor.sendToServer(new ServerboundStartDungeonPartyPacket(terminal, "sgjourney_mobs:example", List.of(), "42", 3));
        assertTrue(CommandPlay.messages(host).contains("Dungeon generation started at Level 3 (+10%). 0 player(s) accepted; 0 invitation(s) still awaiting a response."),
                CommandPlay.messages(host).toString());
        // Allows up to 300 ticks for the instance to build and the host to be moved into it.
        for (int i = 0; i < 300 && host.level().dimension().equals(Level.OVERWORLD); i++) TestGame.tick(1);
        assertEquals(DungeonPartyManager.DUNGEON_LEVEL, host.level().dimension(), CommandPlay.messages(host).toString());
        assertTrue(CommandPlay.messages(host).contains("Entering Example Dungeon — Level 3 (+10%)."));

        // Abandoning returns the host to the overworld at the x they started from, 3000.5, and
        // awards nothing.
        PacketDistributor.sendToServer(new ServerboundAbandonDungeonRunPacket());
        TestGame.tick(1);
        assertTrue(CommandPlay.messages(host).contains("You left the dungeon run. No completion was awarded."));
        assertEquals(Level.OVERWORLD, host.level().dimension());
        assertEquals(3000.5, host.getX(), 1.0E-6);
    }

    /** The invite screen a guest gets: Accept, or Escape (a decline); the accepted guest enters with the host. */
    @Test
    void invitedGuestsAcceptOrDeclineAndTheAcceptedOneEntersWithTheHost() {
        var level = TestGame.overworld();
        ServerPlayer host = TestGame.player("T4InviteHost");
        ServerPlayer guest = TestGame.player("T4Guest");
        ServerPlayer shy = TestGame.player("T4Shy");
        BlockPos terminal = new BlockPos(3202, 64, 3000);
        level.setBlock(terminal, ModBlocks.DUNGEON_LOBBY.get().defaultBlockState(), 3);
        for (ServerPlayer p : List.of(host, guest, shy)) p.teleportTo(level, 3200.5, 64, 3000.5, 0, 0);
        // Invitees are named by their UUID strings.
        List<String> invited = List.of(guest.getUUID().toString(), shy.getUUID().toString());
        Minecraft minecraft = Minecraft.getInstance();
        try {
            NetworkRegistry.setServerPlayerOfClient(() -> host);
            PacketDistributor.sendToServer(new ServerboundSendDungeonInvitesPacket(terminal, "sgjourney_mobs:example", invited, 1));
            assertTrue(CommandPlay.messages(host).contains("2 dungeon invitation(s) sent."), CommandPlay.messages(host).toString());

            // Both prompts reached the one test client; the last one shown is the shy guest's, who presses Escape.
            NetworkRegistry.setServerPlayerOfClient(() -> shy);
            assertInstanceOf(DungeonInviteScreen.class, minecraft.screen).onClose();
            assertTrue(CommandPlay.messages(host).contains("T4Shy declined the dungeon invitation."));
            // A prompt for an invitation the server does not hold replaces the guest's screen, and
            // accepting it is refused.
            PacketDistributor.sendToPlayer(guest, new com.welbelix.sgjourney_mobs.network.ClientboundDungeonInvitePacket(
                    "00000000-0000-0000-0000-000000000000", "x", "x", 1)); // a stale prompt is refused
            NetworkRegistry.setServerPlayerOfClient(() -> guest);
            press(minecraft, "Accept");
            assertTrue(CommandPlay.messages(guest).contains("That dungeon invitation is no longer active."));
            NetworkRegistry.setServerPlayerOfClient(() -> host);
            // A fresh invite for the guest alone, which is then accepted and reported to the host.
            PacketDistributor.sendToServer(new ServerboundSendDungeonInvitesPacket(terminal, "sgjourney_mobs:example", List.of(guest.getUUID().toString()), 1));
            NetworkRegistry.setServerPlayerOfClient(() -> guest);
            press(minecraft, "Accept");
            assertTrue(CommandPlay.messages(host).contains("T4Guest accepted the dungeon invitation."));

            NetworkRegistry.setServerPlayerOfClient(() -> host);
            // Both invitees are listed, but only the guest accepted; the shy player, who declined,
            // stays in the overworld.
            PacketDistributor.sendToServer(new ServerboundStartDungeonPartyPacket(terminal, "sgjourney_mobs:example", invited, "7", 1));
            assertTrue(CommandPlay.messages(host).stream().anyMatch(m -> m.contains("1 player(s) accepted")), CommandPlay.messages(host).toString());
            for (int i = 0; i < 300 && guest.level().dimension().equals(Level.OVERWORLD); i++) TestGame.tick(1);
            assertEquals(DungeonPartyManager.DUNGEON_LEVEL, host.level().dimension());
            assertEquals(DungeonPartyManager.DUNGEON_LEVEL, guest.level().dimension());
            assertEquals(Level.OVERWORLD, shy.level().dimension());
            // Attribution is switched before each abandon packet, so each player leaves the run in
            // turn.
            for (ServerPlayer p : List.of(guest, host)) {
                NetworkRegistry.setServerPlayerOfClient(() -> p);
                PacketDistributor.sendToServer(new ServerboundAbandonDungeonRunPacket());
                TestGame.tick(1);
            }
        } finally {
            // Runs even if an assertion fails, so later tests start with no attributed player and
            // no open screen.
            NetworkRegistry.setServerPlayerOfClient(() -> null);
            minecraft.setScreen(null);
        }
    }

    /** A seed typed into the lobby stays in its field when the window is resized (the screen lays itself out again). */
    @Test
    void aSeedTypedInTheLobbySurvivesAWindowResize() {
        var level = TestGame.overworld();
        ServerPlayer host = TestGame.player("T4SeedHost");
        host.teleportTo(level, 3500.5, 64, 3000.5, 0, 0);
        BlockPos terminal = new BlockPos(3502, 64, 3000);
        level.setBlock(terminal, ModBlocks.DUNGEON_LOBBY.get().defaultBlockState(), 3);
        Minecraft minecraft = Minecraft.getInstance();
        try {
            // Using the lobby block with an empty hand opens the lobby screen on the test client.
            host.gameMode.useItemOn(host, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(terminal), Direction.WEST, terminal, false));
            var lobby = assertInstanceOf(DungeonLobbyScreen.class, minecraft.screen);
            // Takes the first widget whose class is exactly EditBox, excluding subclasses, as the
            // seed field.
            EditBox seed = lobby.children().stream().filter(w -> w.getClass() == EditBox.class)
                    .map(EditBox.class::cast).findFirst().orElseThrow();
            seed.setFocused(true);
            for (char c : "1234".toCharArray()) seed.charTyped(c, 0);
            // A resize lays the screen out again, so the check searches the new children for an
            // EditBox that still holds "1234".
            lobby.resize(minecraft, lobby.width + 40, lobby.height);
            assertTrue(lobby.children().stream().anyMatch(w -> w.getClass() == EditBox.class && ((EditBox) w).getValue().equals("1234")),
                    "the typed seed is still in the seed field");
        } finally {
            minecraft.setScreen(null);
        }
    }

    /**
     * Clicks the button with the given label on the open invite screen, failing if another screen
     * is open or if no button has that label.
     */
    private static void press(Minecraft minecraft, String label) {
        assertInstanceOf(DungeonInviteScreen.class, minecraft.screen).children().stream()
                .filter(w -> w instanceof Button b && b.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst().orElseThrow().onPress();
    }
}
