/*
 * Spawns no-AI Serpent Guards 4 blocks ahead of shooters facing yaw 0 and checks the hand weapons
 * through health, effects, cooldowns and spawned projectiles. The P90 lands its hit within the use
 * call itself, with no ticks. The Zat slows on the first shot and kills on the second. The Wraith
 * staff only releases a blast after a long enough charge. A companion's P90 fire passes through
 * its owner, while a wild guard's fire hits the owner standing in line.
 */
package com.welbelix.sgjourney_mobs.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.entities.SerpentGuard;
import com.welbelix.sgjourney_mobs.entities.SpawnEggPlay;
import com.welbelix.sgjourney_mobs.entities.projectiles.WraithBlast;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The hand weapons: P90 hitscan (a companion's shots pass players), Zat stun-then-kill, Wraith staff charged release. */
class HandWeaponsTest {
    /**
     * The player stands at the block centre facing yaw 0, so its line of sight runs along +z
     * toward the guard.
     */
    private static ServerPlayer shooterFacingGuard(String name, int x, int z) {
        ServerPlayer player = SpawnEggPlay.playerAt(name, x + 0.5, 64, z + 0.5);
        player.setYRot(0.0F);
        return player;
    }

    /**
     * The guard is placed 4 blocks along +z, in the shooter's line, with AI off so it does not
     * move or strike back.
     */
    private static SerpentGuard guardAhead(ServerPlayer player, int x, int z) {
        SerpentGuard guard = SpawnEggPlay.useEgg(player, ModItems.SERPENT_GUARD_SPAWN_EGG.get(), SerpentGuard.class, x, 64, z + 4);
        guard.setNoAi(true);
        return guard;
    }

    private static ItemStack hold(ServerPlayer player, Item item) {
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
        return stack;
    }

    @Test
    void p90ShotHitsTheGuardAheadForFive() {
        TestGame.server();
        ServerPlayer player = shooterFacingGuard("t2_p90_gunner", 9000, 9000);
        SerpentGuard guard = guardAhead(player, 9000, 9000);
        float before = guard.getHealth();
        hold(player, ModItems.P90.get());
        // Health is checked with no tick in between, so the 5 points must be dealt during the use
        // call itself.
        assertTrue(player.isUsingItem());
        assertEquals(before - 5.0F, guard.getHealth(), 1.0E-4);
    }

    @Test
    void zatFirstShotStunsAndSecondShotKills() {
        TestGame.server();
        ServerPlayer player = shooterFacingGuard("t2_zat_gunner", 9100, 9000);
        SerpentGuard guard = guardAhead(player, 9100, 9000);
        float before = guard.getHealth();
        hold(player, ModItems.ZAT.get());
        TestGame.tick(5);
        assertTrue(guard.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // After 5 ticks the first Zat shot has dealt 4 damage and applied slowness, and the item
        // is on cooldown.
        assertEquals(before - 4.0F, guard.getHealth(), 1.0E-4);
        assertTrue(player.getCooldowns().isOnCooldown(ModItems.ZAT.get()));

        // Waiting 10 ticks before the second shot lets the cooldown pass, so the second use fires.
        TestGame.tick(10);
        hold(player, ModItems.ZAT.get());
        TestGame.tick(5);
        assertFalse(guard.isAlive());
    }

    @Test
    void wraithStaffFiresOnlyAfterACharge() {
        TestGame.server();
        ServerPlayer player = shooterFacingGuard("t2_wraith_staff", 9200, 9000);
        // The box spans 100 blocks in x, 150 in z and full height around the shooter, so any blast
        // it owns is counted.
        AABB around = new AABB(9150, 0, 8950, 9250, 128, 9100);
        hold(player, ModItems.WRAITH_STAFF.get());
        // Releasing after only 3 ticks of charge must spawn no blast, while 10 ticks spawns
        // exactly one and starts the cooldown.
        TestGame.tick(3);
        player.releaseUsingItem();
        assertTrue(TestGame.overworld().getEntitiesOfClass(WraithBlast.class, around, blast -> blast.getOwner() == player).isEmpty());

        hold(player, ModItems.WRAITH_STAFF.get());
        TestGame.tick(10);
        player.releaseUsingItem();
        assertEquals(1, TestGame.overworld().getEntitiesOfClass(WraithBlast.class, around, blast -> blast.getOwner() == player).size());
        assertTrue(player.getCooldowns().isOnCooldown(ModItems.WRAITH_STAFF.get()));
    }

    @Test
    void aCompanionsP90ShootsPastPlayersWhileAWildShooterHitsTheFirstInLine() {
        TestGame.server();
        // The owner stands at z 9002.5 and the guard at z 9006 (4 ahead), so a companion placed at
        // z 9000.5 has the owner directly between it and the guard.
        ServerPlayer owner = SpawnEggPlay.playerAt("t2_p90_owner", 9300.5, 64, 9002.5);
        SerpentGuard guard = guardAhead(owner, 9300, 9002);

        // A Jaffa a token marked as companion, then a tamed Carter, each at z with the owner at z+2 between it and
        // the guard (z+6): the shot passes the owner.
        for (Item tokenItem : new Item[] {ModItems.SERPENT_GUARD_TOKEN.get(), ModItems.SAMANTHA_CARTER_TOKEN.get()}) {
            ItemStack token = new ItemStack(tokenItem);
            owner.setItemInHand(InteractionHand.MAIN_HAND, token);
            token.use(TestGame.overworld(), owner, InteractionHand.MAIN_HAND);
            net.minecraft.world.entity.Mob companion = CompanionTokenItem.findDeployed(owner, token);
            companion.setNoAi(true);
            companion.moveTo(9300.5, 64, 9000.5, 0.0F, 0.0F);
            float guardBefore = guard.getHealth();
            // fireAtTarget is called directly; the owner keeps 20 health and the guard loses 4,
            // less than the 5 a player's shot takes.
            P90Item.fireAtTarget(TestGame.overworld(), companion, guard);
            assertEquals(20.0F, owner.getHealth(), tokenItem.toString());
            assertEquals(guardBefore - 4.0F, guard.getHealth(), 1.0E-4);
            // Moving the companion 10 blocks east and ticking 20 gets it out of the firing line
            // before the next companion is deployed.
            companion.moveTo(9310.5, 64, 9000.5, 0.0F, 0.0F);
            TestGame.tick(20);
        }

        // The wild guard at z 8998.5 has the owner between it and the target guard, and its shot
        // hurts the owner.
        SerpentGuard wild = SpawnEggPlay.useEgg(owner, ModItems.SERPENT_GUARD_SPAWN_EGG.get(), SerpentGuard.class, 9300, 64, 8998);
        wild.setNoAi(true);
        wild.moveTo(9300.5, 64, 8998.5, 0.0F, 0.0F);
        P90Item.fireAtTarget(TestGame.overworld(), wild, guard);
        assertTrue(owner.getHealth() < 20.0F);
    }
}
