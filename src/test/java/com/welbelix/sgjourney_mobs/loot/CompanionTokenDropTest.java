/*
 * Kills large batches of freshly spawned mobs at a fixed spot with a chosen damage source and
 * collects any companion tokens that fall. The drop counts are compared against per-tier chances
 * and rarity weights with wide statistical bounds. Repeated kills of a System Lord by a player's
 * attack give the drop rate and the rarity spread. Other batches show the rare normal-tier drop
 * and the cases that must drop nothing: a non-player blow, an owned mob and Darrel.
 */
package com.welbelix.sgjourney_mobs.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.companion.CompanionRarity;
import com.welbelix.sgjourney_mobs.entities.SpawnEggPlay;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Token drops from kills: chance by tier, player kills only, no owned mobs or Darrel, rarity weights 50/27/15/7/1. */
class CompanionTokenDropTest {
    /**
     * The box reaches ten blocks around the spawn point at 16000.5 on x and z, and from y 50 to
     * 80, so it catches every item a mob drops where it dies.
     */
    private static final AABB SPOT = new AABB(15990, 50, 15990, 16010, 80, 16010);

    /** Kills count fresh mobs of the type at the spot with the given blow and returns the tokens they dropped. */
    private static List<Item> kill(EntityType<? extends Mob> type, int count, java.util.function.Function<Mob, DamageSource> blow, boolean owned) {
        ServerLevel level = TestGame.overworld();
        List<Item> tokens = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Mob mob = type.create(level);
            mob.moveTo(16000.5, 64, 16000.5, 0.0F, 0.0F);
            // With AI off, the mob takes no action of its own between spawning and the blow.
            mob.setNoAi(true);
            // Binding the mob to two random UUIDs makes it an owned companion, the case that must
            // never drop a token.
            if (owned) CompanionMobData.activate(mob, java.util.UUID.randomUUID(), java.util.UUID.randomUUID());
            level.addFreshEntity(mob);
            // The damage is far beyond any of these mobs' health, so the death and its drops
            // happen during this call.
            mob.hurt(blow.apply(mob), 100000.0F);
            // Every item in the box is discarded after it is looked at, so each kill starts from
            // an empty spot and no drop is counted twice.
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, SPOT)) {
                if (drop.getItem().getItem() instanceof CompanionTokenItem) tokens.add(drop.getItem().getItem());
                drop.discard();
            }
            mob.discard();
        }
        return tokens;
    }

    @Test
    void onlyPlayerKillsOfUnownedHostilesDropTokensByTierAndRarityWeight() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_token_hunter", 16000, 64, 16004);

        // A boss-tier System Lord drops a token 15% of the time.
        List<Item> bossDrops = kill(ModEntities.SYSTEM_LORD.get(), 1200, mob -> player.damageSources().playerAttack(player), false);
        assertTrue(bossDrops.size() > 120 && bossDrops.size() < 240, "boss drops " + bossDrops.size());
        Map<CompanionRarity, Integer> byRarity = new EnumMap<>(CompanionRarity.class);
        for (Item token : bossDrops) {
            // The Samantha Carter and Teal'c tokens must never come from kill drops.
            assertFalse(token == ModItems.SAMANTHA_CARTER_TOKEN.get() || token == ModItems.TEALC_TOKEN.get());
            byRarity.merge(((CompanionTokenItem) token).getCompanionRarity(), 1, Integer::sum);
        }
        int common = byRarity.getOrDefault(CompanionRarity.COMMON, 0);
        // The weights 50, 27, 15, 7 and 1 add up to 100, so about half the tokens should be
        // common; the check accepts 35% to 65%.
        assertTrue(common > bossDrops.size() * 0.35 && common < bossDrops.size() * 0.65, "common " + common + " of " + bossDrops.size());
        // The mythic weight of 1 means about 1%, which is checked only against a loose ceiling of
        // 6%.
        assertTrue(byRarity.getOrDefault(CompanionRarity.MYTHIC, 0) < bossDrops.size() * 0.06);

        // A normal-tier Serpent Guard drops at 0.5%; kills not made by a player, owned mobs and Darrel never drop.
        assertTrue(kill(ModEntities.SERPENT_GUARD.get(), 400, mob -> player.damageSources().playerAttack(player), false).size() < 10);
        // A generic damage source has no player behind it, so even the boss tier drops nothing.
        assertEquals(0, kill(ModEntities.SYSTEM_LORD.get(), 200, mob -> mob.damageSources().generic(), false).size());
        assertEquals(0, kill(ModEntities.SYSTEM_LORD.get(), 200, mob -> player.damageSources().playerAttack(player), true).size());
        // Darrel is killed by a fireball attributed to the player, still a player kill, and must
        // still drop nothing.
        assertEquals(0, kill(ModEntities.DARREL.get(), 200, mob -> player.damageSources().fireball(
                new LargeFireball(TestGame.overworld(), player, new Vec3(0, 0, 1), 1), player), false).size());
    }
}
