/*
 * Deploys Adria from an armored companion token and checks that she stays pinned to combat phase
 * 2. One tick after deployment the boss bar does not include the owner. Setting her health to zero
 * leaves the phase unchanged. A 10000-damage hit removes her from the world instead of advancing
 * the phase, and the token's recovery value then reads 0.
 */
package com.welbelix.sgjourney_mobs.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.entities.Adria;
import com.welbelix.sgjourney_mobs.entities.SpawnEggPlay;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A phase-pinned Adria token: BossController keeps a companion boss in its phase, shows no bar, and lets it fall into its token. */
class AdriaPinnedPhaseTest {
    @Test
    void theArmoredTokenPinsPhaseTwoAndALethalHitIncapacitatesInsteadOfAdvancing() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_adria_keeper", 20000, 64, 20000);
        ItemStack token = new ItemStack(ModItems.ADRIA_ARMORED_TOKEN.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, token);
        // Using the token deploys Adria, and findDeployed then gets the entity that this token
        // spawned.
        token.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
        Adria adria = (Adria) CompanionTokenItem.findDeployed(player, token);
        // With no AI she does not move or attack while health and damage are applied to her.
        adria.setNoAi(true);
        assertEquals(2, adria.getCombatPhase());
        // One tick lets the boss bar update its player list before it is checked.
        TestGame.tick(1);
        assertFalse(adria.getBossBar().getPlayers().contains(player));

        // Setting health directly to zero still leaves her in phase 2.
        adria.setHealth(0.0F);
        assertEquals(2, adria.getCombatPhase());
        adria.setHealth(adria.getMaxHealth());
        adria.hurt(player.damageSources().generic(), 10000.0F);
        assertEquals(2, adria.getCombatPhase());
        // Removal, with recovery at 0 on the token, is the incapacitated outcome that the test
        // name describes.
        assertTrue(adria.isRemoved());
        assertEquals(0, CompanionTokenItem.getRecovery(token));
    }
}
