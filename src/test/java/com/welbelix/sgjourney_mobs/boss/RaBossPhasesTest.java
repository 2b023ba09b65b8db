package com.welbelix.sgjourney_mobs.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.entities.SpawnEggPlay;
import com.welbelix.sgjourney_mobs.entities.SystemLordRa;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Boss phases of the Ra fight (BossController / BossPhaseManager): advance, final death, save and load. */
class RaBossPhasesTest {
    @Test
    void lethalBlowsAdvanceThePhasesUntilTheLastOneKillsAndThePhaseSurvivesASave() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_ra_slayer", 4010, 64, 4000);
        SystemLordRa ra = SpawnEggPlay.useEgg(player, ModItems.SYSTEM_LORD_RA_SPAWN_EGG.get(), SystemLordRa.class, 4000, 64, 4000);
        ra.setNoAi(true);
        TestGame.tick(1);

        // A kill command is a lethal hit too: it is consumed by the phase change.
        ra.kill();
        assertEquals(2, ra.getCombatPhase());
        assertTrue(ra.isAlive());
        // A direct health set to zero (after the first tick) also advances instead of killing.
        ra.setHealth(0.0F);
        assertEquals(3, ra.getCombatPhase());
        assertEquals(ra.getMaxHealth(), ra.getHealth());
        assertEquals(0.42D, ra.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue(), 1.0E-6);
        assertEquals("Ra - There Can Be No Gods But Me", ra.getBossController().bossBar().getName().getString());

        // Saved and loaded into a new Ra, phase three and its speed come back.
        CompoundTag saved = new CompoundTag();
        ra.addAdditionalSaveData(saved);
        SystemLordRa loaded = ModEntities.SYSTEM_LORD_RA.get().create(TestGame.overworld());
        loaded.readAdditionalSaveData(saved);
        assertEquals(3, loaded.getCombatPhase());
        assertEquals(0.42D, loaded.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue(), 1.0E-6);

        TestGame.tick(20);
        // In the final phase a lethal hit kills, and Ra's last words reach the players.
        ra.hurt(player.damageSources().playerAttack(player), 500.0F);
        assertFalse(ra.isAlive());
        assertEquals(3, ra.getCombatPhase());
        assertTrue(player.getReceivedMessages().stream().anyMatch(line -> line.getString().equals("Ra: No... I am a god...")));
    }
}
