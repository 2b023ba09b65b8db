/*
 * Spawns Jacob Carter from his egg next to a grounded player and right-clicks him three times. The
 * clicks are arranged around a two-second throttle, and the test counts how often his exact line
 * reaches the player's chat. It then spawns Bynarr from his egg and checks that he arrives with an
 * empty head slot, an item in his main hand and the player as his target.
 */
package com.welbelix.sgjourney_mobs.jacob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.entities.Bynarr;
import com.welbelix.sgjourney_mobs.entities.SpawnEggPlay;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import org.junit.jupiter.api.Test;

/** Jacob Carter's dialogue on right-click (throttled), and Bynarr, a bare-headed Goa'uld who hunts the player. */
class JacobAndBynarrTest {
    @Test
    void jacobSpeaksOncePerTwoSecondsAndBynarrHuntsThePlayer() {
        TestGame.server();
        // The player stands two blocks west of where Jacob is spawned, within reach of the clicks
        // below.
        ServerPlayer player = SpawnEggPlay.playerAt("t2_jacob_visitor", 14000, 64, 14000);
        player.setOnGround(true);
        JacobCarter jacob = SpawnEggPlay.useEgg(player, BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "jacob_carter_spawn_egg")), JacobCarter.class, 14002, 64, 14000);
        // The throttle reads a missing stamp as tick 0, so a world younger than 40 ticks stays silent.
        TestGame.tick(41);
        jacob.interact(player, InteractionHand.MAIN_HAND);
        // This second click comes in the same tick as the first, inside the throttle window, so
        // the count below must stay at one.
        jacob.interact(player, InteractionHand.MAIN_HAND);
        String line = "Jacob Carter / Selmak: I'm holding on. Find Bynarr and secure the transport rings.";
        assertEquals(1, player.getReceivedMessages().stream().filter(message -> message.getString().equals(line)).count());
        // Forty ticks are two seconds at twenty ticks a second, the full window, so the next click
        // may speak again.
        TestGame.tick(40);
        jacob.interact(player, InteractionHand.MAIN_HAND);
        assertEquals(2, player.getReceivedMessages().stream().filter(message -> message.getString().equals(line)).count());

        // Bynarr is spawned six blocks off on both x and z, close enough for the player to be
        // picked as his target.
        Bynarr bynarr = SpawnEggPlay.useEgg(player, ModItems.BYNARR_SPAWN_EGG.get(), Bynarr.class, 14006, 64, 14006);
        assertTrue(bynarr.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertTrue(!bynarr.getMainHandItem().isEmpty());
        // A few ticks let Bynarr's targeting run before the check.
        TestGame.tick(3);
        assertEquals(player, bynarr.getTarget());
    }
}
