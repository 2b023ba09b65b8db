/*
 * Plays a Ra fight from his spawn egg. After 80 ticks with the player as his target, exactly two
 * bird guards must stand near him, and the nearby player must be on his boss bar. One 500-damage
 * hit must move him into phase two at full health, with a new base speed, bar title and equipment.
 * Moving the player 200 blocks away must drop him from the bar within one tick.
 */
package com.welbelix.sgjourney_mobs.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The Ra boss fight, its phases and its abilities. */
class RaBossFightTest {
    @Test
    void raFromHisEggSummonsBirdGuardsAndRevealsHimselfInPhaseTwo() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_ra_fighter", 2005, 64, 2000);
        SystemLordRa ra = SpawnEggPlay.useEgg(player, ModItems.SYSTEM_LORD_RA_SPAWN_EGG.get(), SystemLordRa.class, 2000, 64, 2000);
        assertNotNull(ra);
        ra.setTarget(player);
        TestGame.tick(80);
        // The box reaches 10 blocks from the spawn point on every axis, so only guards summoned
        // close by are counted.
        assertEquals(2, TestGame.overworld().getEntitiesOfClass(BirdGuard.class, new AABB(1990, 54, 1990, 2010, 74, 2010)).size());
        assertTrue(ra.getBossController().bossBar().getPlayers().contains(player), "a player near Ra sees his boss bar");

        // hurt returns true when the hit registers; this hit is expected to end phase one rather
        // than kill him.
        assertTrue(ra.hurt(player.damageSources().playerAttack(player), 500.0F));
        assertTrue(ra.isAlive());
        assertEquals(2, ra.getCombatPhase());
        assertEquals(ra.getMaxHealth(), ra.getHealth());
        // The phase-two base speed must be 0.37, checked to within one millionth.
        assertEquals(0.37D, ra.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue(), 1.0E-6);
        assertEquals("Ra - False God Revealed", ra.getBossController().bossBar().getName().getString());
        assertFalse(ra.getObjEquipment() == null);

        player.moveTo(2200, 64, 2000);
        TestGame.tick(1);
        assertFalse(ra.getBossController().bossBar().getPlayers().contains(player), "out of Ra's tracking range the bar goes");
    }
}
