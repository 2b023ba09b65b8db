package com.welbelix.sgjourney_mobs.timeloop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** J54: the P4X-639 time loop prepares its copies, holds players inside, repeats through the incoming wormhole and ends on finish. */
class P4X639LoopTest {
    private static String status() {
        return TestGame.command("sgmobs timeloop status").get(0);
    }

    private static List<String> messages(ServerPlayer player) {
        return player.getReceivedMessages().stream().map(Component::getString).toList();
    }

    @Test
    void enteringLeavingRepeatingAndFinishingTheLoop() {
        // Preparation snapshots 1024 chunks of copy A and restores them into copy B, one per tick.
        for (int i = 0; i < 50 && !status().contains("phase=2 "); i++) TestGame.tick(50);
        assertTrue(status().startsWith("P4X-639 phase=2 chunks=0/1024 resets=0/3 nextReady=true"), status());

        ServerPlayer player = TestGame.player("T4Looper");
        TestGame.server().getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4), "sgmobs timeloop enter");
        assertEquals(P4X639Loop.A, player.level().dimension());
        assertEquals(-10.5, player.getZ(), 1.0E-6);
        assertTrue(status().contains(" participants=1 "));

        player.teleportTo(TestGame.overworld(), 0, 64, 0, 0, 0); // trying to leave the copy
        assertEquals(P4X639Loop.A, player.level().dimension());
        assertTrue(messages(player).contains("Unscheduled incoming wormhole. The sequence is repeating..."));
        assertTrue(status().contains("phase=6 "));
        float health = player.getHealth();
        player.hurt(player.level().damageSources().generic(), 5.0F);
        assertEquals(health, player.getHealth(), "no damage while the loop repeats");

        for (int i = 0; i < 40 && !status().contains("resets=1/3"); i++) TestGame.tick(20);
        assertTrue(messages(player).contains("The wormhole is active. Eight seconds until the loop repeats..."));
        assertTrue(status().contains("phase=2 ") && status().contains("resets=1/3"), status());
        assertEquals(P4X639Loop.B, player.level().dimension());
        assertTrue(messages(player).contains(P4X639Loop.LINE));

        TestGame.command("sgmobs timeloop finish");
        assertTrue(status().contains("phase=4 "));
        assertTrue(messages(player).contains(P4X639Loop.END));
    }
}
