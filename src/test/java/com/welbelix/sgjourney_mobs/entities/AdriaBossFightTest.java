/*
 * Spawns Adria from her egg two blocks from a player and checks that within five ticks she targets
 * that player and shows them her boss bar. Two kill() calls then move her to phase 3 instead of
 * removing her. There she floats with no gravity, carries the Ascended name, and within 25 ticks
 * sets the nearby player on fire and lowers their health.
 */
package com.welbelix.sgjourney_mobs.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The Adria boss fight: she finds the player herself, and in phase 3 she hovers and burns players near her. */
class AdriaBossFightTest {
    @Test
    void adriaFromHerEggHuntsThePlayerAndBurnsThoseCloseInPhaseThree() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_adria_foe", 6002, 64, 6000);
        player.setOnGround(true);
        Adria adria = SpawnEggPlay.useEgg(player, ModItems.ADRIA_SPAWN_EGG.get(), Adria.class, 6000, 64, 6000);
        TestGame.tick(5);
        assertEquals(player, adria.getTarget());
        assertTrue(adria.getBossBar().getPlayers().contains(player), "a player near Adria sees her boss bar");

        // kill() here moves her on a phase, as the phase-3 checks after the second call show.
        adria.kill();
        TestGame.tick(20);
        adria.kill();
        assertEquals(3, adria.getCombatPhase());
        assertTrue(adria.isNoGravity());
        assertEquals("Ascended Adria", adria.getBossBar().getName().getString());

        float before = player.getHealth();
        TestGame.tick(25);
        assertTrue(player.getRemainingFireTicks() > 0);
        assertTrue(player.getHealth() < before);
    }
}
