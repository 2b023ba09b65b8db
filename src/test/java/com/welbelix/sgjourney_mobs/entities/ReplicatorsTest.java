/*
 * Checks when Replicator Carter calls Replicator summons. A Carter deployed from her token and
 * given a Serpent Guard foe must have exactly two summons after 12 ticks. Each summon must be
 * owned by the token's player and listed as one of her active summons. A Carter from her spawn
 * egg, targeting a player, must have none, while a wild Replicator from its egg must come to
 * target that player. The second test marks an egg Carter as a galaxy raid mob and expects her to
 * stop at two summons even after her cooldown has passed.
 */
package com.welbelix.sgjourney_mobs.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyRaidAggressionHandler;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Replicator Carter (from her token) keeps two Replicator summons while she has a foe; a wild Replicator or Carter from an egg. */
class ReplicatorsTest {
    @Test
    void tokenCarterSummonsTwoReplicatorsAtHerFoeWhileAWildCarterSummonsNone() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_carter_owner", 12000, 64, 12000);
        ItemStack token = new ItemStack(ModItems.REPLICATOR_CARTER_TOKEN.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, token);
        token.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
        ReplicatorCarter carter = (ReplicatorCarter) CompanionTokenItem.findDeployed(player, token);
        // The foe stands 4 blocks away on both horizontal axes; with AI off it neither moves nor
        // fights back during the count.
        SerpentGuard foe = SpawnEggPlay.useEgg(player, ModItems.SERPENT_GUARD_SPAWN_EGG.get(), SerpentGuard.class, 12004, 64, 12004);
        foe.setNoAi(true);
        carter.setTarget(foe);
        TestGame.tick(12);

        AABB around = new AABB(11980, 50, 11980, 12020, 80, 12020);
        // Only Replicators tagged as summoned by this Carter are counted, so an unrelated
        // Replicator inside the 40-block box is ignored.
        List<Replicator> summons = TestGame.overworld().getEntitiesOfClass(Replicator.class, around, r -> CompanionMobData.isSummonedBy(r, carter));
        assertEquals(2, summons.size());
        for (Replicator summon : summons) {
            assertEquals(player.getUUID(), CompanionMobData.getOwnerId(summon));
            assertTrue(carter.isActiveReplicatorSummon(summon.getUUID()));
        }

        // The stranger stands 200 blocks along x, outside the first box, so the two scenes do not
        // share entities.
        ServerPlayer stranger = SpawnEggPlay.playerAt("t2_carter_stranger", 12200, 64, 12000);
        ReplicatorCarter wild = SpawnEggPlay.useEgg(stranger, ModItems.REPLICATOR_CARTER_SPAWN_EGG.get(), ReplicatorCarter.class, 12200, 64, 12010);
        wild.setTarget(stranger);
        Replicator bug = SpawnEggPlay.useEgg(stranger, ModItems.REPLICATOR_SPAWN_EGG.get(), Replicator.class, 12204, 64, 12000);
        // The target search runs on one tick in ten at random, so wait until it has run.
        for (int i = 0; i < 200 && bug.getTarget() == null; i++) TestGame.tick(1);
        // The filter ties summons to the wild Carter, so the egg Replicator spawned beside her is
        // not mistaken for one.
        assertTrue(TestGame.overworld().getEntitiesOfClass(Replicator.class, new AABB(12180, 50, 11980, 12220, 80, 12030),
                r -> CompanionMobData.isSummonedBy(r, wild)).isEmpty());
        assertEquals(stranger, bug.getTarget());
    }

    @Test
    void aRaidCarterKeepsTwoReplicatorsAndNoMore() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_carter_raider", 12400, 64, 12000);
        ReplicatorCarter carter = SpawnEggPlay.useEgg(player, ModItems.REPLICATOR_CARTER_SPAWN_EGG.get(), ReplicatorCarter.class, 12400, 64, 12010);
        // With AI off she neither walks nor attacks, yet two summons are still expected in the
        // box.
        carter.setNoAi(true);
        GalaxyRaidAggressionHandler.markAsGalaxyRaidMob(carter);
        SerpentGuard foe = SpawnEggPlay.useEgg(player, ModItems.SERPENT_GUARD_SPAWN_EGG.get(), SerpentGuard.class, 12404, 64, 12014);
        foe.setNoAi(true);
        carter.setTarget(foe);
        AABB around = new AABB(12380, 50, 11980, 12420, 80, 12040);
        TestGame.tick(12);
        // Freezing the summons keeps them alive and inside the box, so the later count shows only
        // whether she called more.
        TestGame.overworld().getEntitiesOfClass(Replicator.class, around).forEach(r -> r.setNoAi(true));
        // Past the 200-tick cooldown: her two raid summons still stand, so no more are called.
        TestGame.tick(220);
        // Exactly two, not at least two: any further summons after the cooldown would raise the
        // count.
        assertEquals(2, TestGame.overworld().getEntitiesOfClass(Replicator.class, around).size());
    }
}
