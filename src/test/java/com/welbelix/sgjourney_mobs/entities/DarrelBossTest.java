/*
 * Spawns Darrel ten blocks from a player, waits for him to target the player and breathe a large
 * fireball, then checks which damage he takes. A plain player attack and his own fireball do
 * nothing. A fireball owned by the player hurts him in full and moves him to phase 2.
 */
package com.welbelix.sgjourney_mobs.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Darrel, the fireball boss that only a fireball sent back by a player can hurt. */
class DarrelBossTest {
    @Test
    void darrelBreathesFireAndOnlyAReflectedFireballHurtsHimIntoPhaseTwo() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_sangraal_seeker", 8000, 64, 8000);
        Darrel darrel = SpawnEggPlay.useEgg(player, ModItems.DARREL_SPAWN_EGG.get(), Darrel.class, 8000, 64, 8010);
        assertEquals(300.0F, darrel.getMaxHealth());
        // 41 ticks let him pick the player and launch the fireball the search below needs.
        TestGame.tick(41);
        assertEquals(player, darrel.getTarget());
        // Finds his fireball in a 200-block-wide box around the fight; get(0) throws if there is
        // none.
        LargeFireball breath = TestGame.overworld().getEntitiesOfClass(LargeFireball.class, new AABB(7900, 0, 7900, 8100, 128, 8100),
                fireball -> fireball.getOwner() == darrel).get(0);

        // hurt returns false, and health stays 300, for both the melee hit and his own breath.
        assertFalse(darrel.hurt(player.damageSources().playerAttack(player), 50.0F));
        assertFalse(darrel.hurt(player.damageSources().fireball(breath, darrel), 50.0F));
        assertEquals(300.0F, darrel.getHealth());

        // A fireball owned by the player, as after a player hits one back at him.
        LargeFireball reflected = new LargeFireball(TestGame.overworld(), player, new Vec3(0, 0, 1), 1);
        assertTrue(darrel.hurt(player.damageSources().fireball(reflected, player), 120.0F));
        // 120 damage is taken in full: 300 - 120 = 180.
        assertEquals(180.0F, darrel.getHealth());
        // One tick later, at 180 of 300 health, he is in phase 2.
        TestGame.tick(1);
        assertEquals(2, darrel.getCombatPhase());
    }
}
