/*
 * Spawns hostile mobs from their eggs beside a grounded player and watches them over ticks. Each
 * of the five egg mobs must target the player within 60 ticks. The Kull warrior must spawn wearing
 * the Kull helmet and fire plasma volleys of at least two bolts that hurt, and the Wraith must
 * spawn holding its staff and then slow and hurt the player.
 */
package com.welbelix.sgjourney_mobs.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.povstalec.sgjourney.common.entities.PlasmaProjectile;
import org.junit.jupiter.api.Test;

/** Jaffa-line hostile mobs from their eggs hunt the player; the Kull warrior wears its helmet and fires volleys. */
class JaffaLineMobsTest {
    @Test
    void eggSpawnedJaffaLineMobsHuntThePlayerAndTheKullWearsItsHelmet() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_jaffa_prey", 5000, 64, 5000);
        player.setOnGround(true);
        // The Anubis egg is looked up by its registry id rather than through ModItems.
        Item anubisEgg = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "anubis_spawn_egg"));
        Item[] eggs = {ModItems.SERPENT_GUARD_SPAWN_EGG.get(), ModItems.NECRO_JAFFA_SPAWN_EGG.get(), ModItems.WRAITH_SPAWN_EGG.get(),
                ModItems.KULL_WARRIOR_SPAWN_EGG.get(), anubisEgg};
        Mob[] mobs = new Mob[eggs.length];
        // Each mob spawns six blocks east of the player, two blocks apart along z, starting at
        // 4996.
        for (int i = 0; i < eggs.length; i++) mobs[i] = SpawnEggPlay.useEgg(player, eggs[i], Mob.class, 5006, 64, 4996 + 2 * i);
        // Index 3 of eggs is the Kull warrior egg.
        KullWarrior kull = (KullWarrior) mobs[3];
        assertSame(ModItems.KULL_HELMET.get(), kull.getItemBySlot(EquipmentSlot.HEAD).getItem());

        TestGame.tick(60);
        // The mob type labels a failure.
        for (Mob mob : mobs) assertEquals(player, mob.getTarget(), mob.getType().toString());
    }

    @Test
    void aKullWarriorFromItsEggFiresVolleysThatHurtThePlayer() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_kull_prey", 5600, 64, 5000);
        player.setOnGround(true);
        KullWarrior kull = SpawnEggPlay.useEgg(player, ModItems.KULL_WARRIOR_SPAWN_EGG.get(), KullWarrior.class, 5608, 64, 5000);
        Set<PlasmaProjectile> seen = new HashSet<>();
        int volley = 0;
        boolean hurt = false;
        // One blast an attack, then 65% and 35% rolls for more: within a few attacks one fires at least two.
        for (int i = 0; i < 600 && (volley < 2 || !hurt); i++) {
            TestGame.tick(1);
            // hurt latches once any damage lands; restoring full health every tick lets each later
            // hit show again.
            hurt |= player.getHealth() < player.getMaxHealth();
            player.setHealth(player.getMaxHealth());
            // fresh counts the Kull's bolts first seen this tick within 32 blocks; seen keeps
            // earlier bolts from being counted twice.
            int fresh = 0;
            for (PlasmaProjectile bolt : TestGame.overworld().getEntitiesOfClass(PlasmaProjectile.class, kull.getBoundingBox().inflate(32)))
                if (bolt.getOwner() == kull && seen.add(bolt)) fresh++;
            // volley keeps the largest number of new bolts seen in any single tick.
            volley = Math.max(volley, fresh);
        }
        assertTrue(volley >= 2, "most blasts in one attack: " + volley);
        assertTrue(hurt);
    }

    @Test
    void aWraithShootsStaffBlastsThatHurtAndStunThePlayer() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_wraith_prey", 5300, 64, 5000);
        player.setOnGround(true);
        Wraith wraith = SpawnEggPlay.useEgg(player, ModItems.WRAITH_SPAWN_EGG.get(), Wraith.class, 5308, 64, 5000);
        assertTrue(wraith.getMainHandItem().is(ModItems.WRAITH_STAFF.get()));
        // Waits up to 100 ticks, stopping as soon as slowness appears.
        for (int i = 0; i < 100 && !player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN); i++) TestGame.tick(1);
        // Only the staff's blast stuns (heavy slowness); a Jaffa plasma bolt would not.
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(player.getHealth() < player.getMaxHealth());
    }
}
