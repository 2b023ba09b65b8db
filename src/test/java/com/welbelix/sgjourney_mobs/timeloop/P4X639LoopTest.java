/*
 * Runs the P4X-639 time loop through one full cycle using the sgmobs timeloop commands, and reads
 * the loop's state from the first line of the status output. One server and one player are shared
 * by every step, so the order of the steps matters. The player enters copy A. An attempt to
 * teleport out starts a repeat, during which the player takes no damage. A golf ball thrown
 * through the open gate is recorded in LoopState. The reset moves the player to copy B. After
 * finish, entry is refused and rescue returns the player to the overworld.
 */
package com.welbelix.sgjourney_mobs.timeloop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import org.junit.jupiter.api.Test;

/** The P4X-639 time loop prepares its copies, holds players inside, repeats through the incoming wormhole (a golf ball thrown through it earns backswing), ends on finish, then refuses entry and rescues players home. */
class P4X639LoopTest {
    /**
     * Only the first output line is returned. Checks such as "phase=2 " keep the trailing space,
     * so that phase=2 cannot match a longer value that begins with 2.
     */
    private static String status() {
        return TestGame.command("sgmobs timeloop status").get(0);
    }

    /**
     * This is the player's whole chat history as plain strings, so a later contains check also
     * matches lines that were sent earlier.
     */
    private static List<String> messages(ServerPlayer player) {
        return player.getReceivedMessages().stream().map(Component::getString).toList();
    }

    @Test
    void enteringLeavingRepeatingAndFinishingTheLoop() {
        // Preparation snapshots 1024 chunks of copy A and restores them into copy B, one per tick.
        for (int i = 0; i < 50 && !status().contains("phase=2 "); i++) TestGame.tick(50);
        // The status text is passed as the failure message so that a mismatch shows the actual
        // state. chunks=0/1024 and resets=0/3 show a fresh, fully prepared loop.
        assertTrue(status().startsWith("P4X-639 phase=2 chunks=0/1024 resets=0/3 nextReady=true"), status());

        ServerPlayer player = TestGame.player("T4Looper");
        // The command runs as the player with permission level 4, so "enter" acts on that player.
        TestGame.server().getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4), "sgmobs timeloop enter");
        assertEquals(P4X639Loop.A, player.level().dimension());
        assertEquals(-10.5, player.getZ(), 1.0E-6);
        assertTrue(status().contains(" participants=1 "));

        // The player is pulled back into copy A. The warning message and phase 6 show that the
        // escape attempt started a repeat.
        player.teleportTo(TestGame.overworld(), 0, 64, 0, 0, 0); // trying to leave the copy
        assertEquals(P4X639Loop.A, player.level().dimension());
        assertTrue(messages(player).contains("Unscheduled incoming wormhole. The sequence is repeating..."));
        assertTrue(status().contains("phase=6 "));
        // Health is read before 5 damage is applied, so an unchanged value proves immunity during
        // phase 6.
        float health = player.getHealth();
        player.hurt(player.level().damageSources().generic(), 5.0F);
        assertEquals(health, player.getHealth(), "no damage while the loop repeats");

        // A golf ball thrown through the open wormhole earns backswing.
        for (int i = 0; i < 800 && !messages(player).contains("The wormhole is active. Eight seconds until the loop repeats..."); i++) TestGame.tick(1);
        // The throw spot is one block in front of the first gate in copy A, along the gate's
        // forward vector.
        var gate = StargateNetwork.get(TestGame.server()).getStargatesInDimension(P4X639Loop.A).getFirst();
        Vec3 forward = gate.getForward();
        Vec3 from = gate.getPosition().add(forward);
        // teleportTo places the feet, so subtracting the eye height puts the eyes 0.15 above that
        // spot.
        player.teleportTo(from.x, from.y + 0.15 - player.getEyeHeight(), from.z);
        // The yaw is atan2(x, -z) in degrees. For forward (0,0,1) this gives 180°, which looks
        // north, back at the gate.
        player.setYRot((float) Math.toDegrees(Math.atan2(forward.x, -forward.z)));
        player.setXRot(0.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(P4X639Golf.ball));
        player.getMainHandItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // Three ticks let the thrown ball fly into the event horizon.
        TestGame.tick(3);
        assertTrue(LoopState.get(TestGame.server()).golfers.contains(player.getUUID()), "the ball crossed the event horizon");

        // The wait is capped at 40 × 20 = 800 ticks for the first reset.
        for (int i = 0; i < 40 && !status().contains("resets=1/3"); i++) TestGame.tick(20);
        assertTrue(messages(player).contains("The wormhole is active. Eight seconds until the loop repeats..."));
        assertTrue(status().contains("phase=2 ") && status().contains("resets=1/3"), status());
        assertEquals(P4X639Loop.B, player.level().dimension());
        assertTrue(messages(player).contains(P4X639Loop.LINE));

        // Finishing moves the loop to phase 4 and sends the END line to participants.
        TestGame.command("sgmobs timeloop finish");
        assertTrue(status().contains("phase=4 "));
        assertTrue(messages(player).contains(P4X639Loop.END));

        // A closed loop cannot be entered; rescue brings a player home to the overworld.
        TestGame.server().getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4), "sgmobs timeloop enter");
        // getLast is the reply to this enter command, compared as a whole string.
        assertEquals("P4X-639 is preparing, resetting, or closed. Check /sgmobs timeloop status.", messages(player).getLast());
        TestGame.server().getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4), "sgmobs timeloop rescue");
        assertEquals(TestGame.overworld().dimension(), player.level().dimension());
    }
}
