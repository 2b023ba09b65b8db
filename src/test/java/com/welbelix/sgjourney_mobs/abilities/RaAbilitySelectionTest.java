package com.welbelix.sgjourney_mobs.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.abilities.goauld.RaKaraKeshBlastAbility;
import com.welbelix.sgjourney_mobs.abilities.goauld.RaKaraKeshCrushAbility;
import com.welbelix.sgjourney_mobs.abilities.goauld.RaSummonGuardsAbility;
import com.welbelix.sgjourney_mobs.entities.BirdGuard;
import com.welbelix.sgjourney_mobs.entities.SpawnEggPlay;
import com.welbelix.sgjourney_mobs.entities.SystemLordRa;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

/** Ra's ability selection (adaptive priorities), cooldowns and interruption in MobAbilityController; the kara kesh blast. */
class RaAbilitySelectionTest {
    private static void tickUntil(java.util.function.BooleanSupplier condition, int limit) {
        for (int i = 0; i < limit && !condition.getAsBoolean(); i++) TestGame.tick(1);
    }

    @Test
    void adaptiveScorePicksCrushOverSummonThenCooldownsAndLostTargetsGovernTheNextCasts() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_ra_duelist", 3002, 64, 3000);
        player.setOnGround(true);
        SystemLordRa ra = SpawnEggPlay.useEgg(player, ModItems.SYSTEM_LORD_RA_SPAWN_EGG.get(), SystemLordRa.class, 3000, 64, 3000);
        // One guard already stands by: summoning is usable (2 allowed) but scores only its base 240.
        SpawnEggPlay.useEgg(player, ModItems.BIRD_GUARD_SPAWN_EGG.get(), BirdGuard.class, 3000, 64, 2990).setNoAi(true);
        ra.setTarget(player);
        ra.hurt(player.damageSources().playerAttack(player), 1.0F);
        ra.hurt(player.damageSources().playerAttack(player), 2.0F);
        MobAbilityController<SystemLordRa> abilities = ra.getAbilityController();

        // Melee pressure at close range lifts the crush (base 160) above the summon (base 240).
        tickUntil(abilities::isCasting, 40);
        assertEquals(RaKaraKeshCrushAbility.ID, abilities.currentAbilityId());
        assertTrue(abilities.isCharging());

        float before = player.getHealth();
        tickUntil(() -> !abilities.isCasting(), 40);
        assertTrue(player.getHealth() < before);
        assertTrue(abilities.cooldownRemaining(RaKaraKeshCrushAbility.ID) > 60);

        // With the crush cooling down, the next cast is the summon.
        tickUntil(abilities::isCasting, 60);
        assertEquals(RaSummonGuardsAbility.ID, abilities.currentAbilityId());

        // Losing the target mid-charge (it dies) interrupts the cast and starts no cooldown.
        player.kill();
        TestGame.tick(1);
        assertFalse(abilities.isCasting());
        assertEquals(0, abilities.cooldownRemaining(RaSummonGuardsAbility.ID));
    }

    @Test
    void beyondCrushRangeWithHisGuardsUpRaHitsThePlayerWithAKaraKeshBlast() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_ra_sniper_prey", 3400, 64, 3020);
        player.setOnGround(true);
        SystemLordRa ra = SpawnEggPlay.useEgg(player, ModItems.SYSTEM_LORD_RA_SPAWN_EGG.get(), SystemLordRa.class, 3400, 64, 3000);
        // Both bird guards stand by, so there is nothing to summon; 20 blocks is beyond the crush (13).
        SpawnEggPlay.useEgg(player, ModItems.BIRD_GUARD_SPAWN_EGG.get(), BirdGuard.class, 3400, 64, 2990).setNoAi(true);
        SpawnEggPlay.useEgg(player, ModItems.BIRD_GUARD_SPAWN_EGG.get(), BirdGuard.class, 3404, 64, 2990).setNoAi(true);
        ra.setTarget(player);
        MobAbilityController<SystemLordRa> abilities = ra.getAbilityController();

        tickUntil(abilities::isCasting, 40);
        assertEquals(RaKaraKeshBlastAbility.ID, abilities.currentAbilityId());
        tickUntil(() -> player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), 40);
        // The blast is a staff blast: it hurts and stuns (a plain plasma bolt does not stun).
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(player.getHealth() < player.getMaxHealth());
    }
}
