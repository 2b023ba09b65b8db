/*
 * Checks two ways an Ori Prior enters play, and a Doci's first-phase death. A Prior deployed from
 * the tier token is looked up through CompanionTokenItem.findDeployed and must be owned by the
 * player at raid tier 4. A Prior from the egg is wounded and watched until its ability controller
 * starts a cast, which must be the fire blast and not the life drain. A Doci from its egg is then
 * killed once and must stay alive in combat phase 2 under a new boss bar title.
 */
package com.welbelix.sgjourney_mobs.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.abilities.ori.PriorFireBlastAbility;
import com.welbelix.sgjourney_mobs.abilities.ori.PriorLifeDrainAbility;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Ori Priors by tier (egg and prior_tier_4_token) and the Doci's phases. */
class OriPriorDociTest {
    /**
     * Ticks one tick at a time until the condition holds or limit ticks have passed. It returns
     * silently on timeout, so the assertions that follow report the failure.
     */
    private static void tickUntil(java.util.function.BooleanSupplier condition, int limit) {
        for (int i = 0; i < limit && !condition.getAsBoolean(); i++) TestGame.tick(1);
    }

    @Test
    void theTierTokenGivesATierFourCompanionPriorWhileAnEggPriorCastsOnlyTierTwoFire() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_ori_heretic", 7000, 64, 7000);
        player.setOnGround(true);

        ItemStack token = new ItemStack(ModItems.PRIOR_TIER_4_TOKEN.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, token);
        token.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
        // The companion is found from the player and the very token stack that was used; the cast
        // expects an OriPrior.
        OriPrior companion = (OriPrior) CompanionTokenItem.findDeployed(player, token);
        assertEquals(4, companion.getRaidTier());
        assertEquals(player.getUUID(), CompanionMobData.getOwnerId(companion));
        // With AI off the companion takes no part in the fight that follows.
        companion.setNoAi(true);

        // A wounded tier-2 Prior may not drain life (tier 4); it charges its fire blast instead.
        OriPrior hostile = SpawnEggPlay.useEgg(player, ModItems.ORI_PRIOR_SPAWN_EGG.get(), OriPrior.class, 7014, 64, 7000);
        // Thirty health puts the egg Prior in the wounded state described above before it acquires
        // a target.
        hostile.setHealth(30.0F);
        // Waits at most 60 ticks for the Prior to target the player and begin a cast.
        tickUntil(hostile.getAbilityController()::isCasting, 60);
        assertEquals(player, hostile.getTarget());
        assertEquals(PriorFireBlastAbility.ID, hostile.getAbilityController().currentAbilityId());
        assertNotEquals(PriorLifeDrainAbility.ID, hostile.getAbilityController().currentAbilityId());

        OriDoci doci = SpawnEggPlay.useEgg(player, ModItems.ORI_DOCI_SPAWN_EGG.get(), OriDoci.class, 7000, 64, 7020);
        doci.setNoAi(true);
        TestGame.tick(1);
        // The first kill is not expected to finish a Doci: it survives, moves to phase 2, and its
        // boss bar title changes.
        doci.kill();
        assertTrue(doci.isAlive());
        assertEquals(2, doci.getCombatPhase());
        assertEquals("The Doci - Voice of the Ori", doci.getBossBar().getName().getString());
    }
}
