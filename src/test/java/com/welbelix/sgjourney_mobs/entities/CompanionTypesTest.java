/*
 * Collects one stack of every registered item that is a CompanionTokenItem and uses each twice in
 * a player's hand. The first use must deploy a live companion owned by that player, and the second
 * must remove it. A second test uses every SGC team egg and the Samantha Carter egg and checks
 * that each spawns the right member with no owner.
 */
package com.welbelix.sgjourney_mobs.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;
import com.welbelix.sgjourney_mobs.sg30.SG30Registration;
import com.welbelix.sgjourney_mobs.sgc.SgcCompanion;
import com.welbelix.sgjourney_mobs.sgc.SgcRegistration;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Every companion token (SG-1, Atlantis, Asgard, Nakai, SG-30, SGC, Goa'uld, Ori...) deploys a companion owned by the player; team eggs spawn their own member, unowned. */
class CompanionTypesTest {
    @Test
    void everyCompanionTokenDeploysItsOwnedCompanion() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_team_leader", 19000, 64, 19000);
        List<ItemStack> tokens = new ArrayList<>();
        ModItems.ITEMS.getEntries().forEach(holder -> {
            if (holder.get() instanceof CompanionTokenItem) tokens.add(new ItemStack(holder.get()));
        });
        // Lower bound of 49 other tokens plus the SG-30 and SGC lists, so losing registrations
        // fails the test while adding more does not.
        assertTrue(tokens.size() >= 49 + SG30Registration.TOKENS.size() + SgcRegistration.TOKENS.size(), "tokens " + tokens.size());
        for (ItemStack token : tokens) {
            player.setItemInHand(InteractionHand.MAIN_HAND, token);
            token.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
            Mob companion = CompanionTokenItem.findDeployed(player, token);
            // The item name labels each failure.
            String id = token.getItem().toString();
            assertTrue(companion != null && companion.isAlive(), id);
            assertEquals(player.getUUID(), CompanionMobData.getOwnerId(companion), id);
            // Using a deployed token again recalls the companion.
            token.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
            assertTrue(companion.isRemoved(), id);
        }
    }

    @Test
    void eachTeamEggSpawnsItsOwnMemberWithNoOwner() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_egg_user", 19200, 64, 19000);
        int x = 19200;
        for (var entry : SgcRegistration.EGGS.entrySet()) {
            // x += 4 before each use spaces the spawns four blocks apart, the first at 19204.
            SgcCompanion member = SpawnEggPlay.useEgg(player, entry.getValue().get(), SgcCompanion.class, x += 4, 64, 19004);
            // member() must equal the key the egg is registered under.
            assertTrue(member != null && member.member() == entry.getKey(), entry.getKey().toString());
            assertEquals(null, CompanionMobData.getOwnerId(member));
            member.discard();
        }
        // Carter from her egg is not owned by the player who used it.
        SamanthaCarter carter = SpawnEggPlay.useEgg(player, ModItems.SAMANTHA_CARTER_SPAWN_EGG.get(), SamanthaCarter.class, x + 4, 64, 19004);
        assertTrue(carter != null && !carter.isOwnedBy(player));
        carter.discard();
    }
}
