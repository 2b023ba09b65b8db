/*
 * Checks the Vanir soldier against ranged and melee damage, and its armour drops. The first test
 * fires a Zat and a P90 from a player facing the soldier and expects no health loss, a raised
 * shield and no slowness. It then fires a second Zat once the cooldown has passed and finishes
 * with melee hits that do land. The second test kills 300 freshly created soldiers through
 * armourDropsOfKills, which counts Vanir armour items on the ground after each kill. It bounds
 * each count and the total, then repeats with the mob-loot rule off.
 */
package com.welbelix.sgjourney_mobs.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.items.VanirArmorItem;
import com.welbelix.sgjourney_mobs.items.ZatItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The Vanir soldier blocks ranged hits (Zat, P90) behind its shield, takes melee, and drops at most one random armour piece (1 in 20, mob loot on). */
class VanirSoldierTest {
    @Test
    void vanirShieldsAgainstZatAndP90ButFallsToMelee() {
        TestGame.server();
        // Standing at a block centre with yaw 0, the player faces +z, so the soldier spawned at z
        // 11004 is about 3.5 blocks straight ahead.
        ServerPlayer player = SpawnEggPlay.playerAt("t2_vanir_hunter", 11000.5, 64, 11000.5);
        player.setYRot(0.0F);
        VanirSoldier vanir = SpawnEggPlay.useEgg(player, ModItems.VANIR_SOLDIER_SPAWN_EGG.get(), VanirSoldier.class, 11000, 64, 11004);
        vanir.setNoAi(true);
        assertTrue(vanir.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof VanirArmorItem);
        // Full health is recorded so that every later check is an exact comparison against it.
        float full = vanir.getHealth();

        ItemStack zat = new ItemStack(ModItems.ZAT.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, zat);
        zat.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
        TestGame.tick(3);
        assertEquals(full, vanir.getHealth());
        assertTrue(vanir.getShieldProgress(1.0F) > 0.0F);

        ItemStack p90 = new ItemStack(ModItems.P90.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, p90);
        p90.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
        // Stopping use right away ends the P90's use, so the health check covers only what that
        // single use fired.
        player.stopUsingItem();
        assertEquals(full, vanir.getHealth());

        // The shield stops Zat blasts before they land (VanirProjectileShieldMixin): no stun, and a
        // second blast within 15 s, lethal to anything else, leaves the soldier standing.
        assertFalse(vanir.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // Waiting the Zat's player cooldown lets the same stack fire a second time.
        TestGame.tick(ZatItem.PLAYER_COOLDOWN_TICKS);
        player.setItemInHand(InteractionHand.MAIN_HAND, zat);
        zat.use(TestGame.overworld(), player, InteractionHand.MAIN_HAND);
        TestGame.tick(3);
        assertEquals(full, vanir.getHealth(), "the second Zat blast was stopped");

        // A 5-point player attack must take exactly 5 health, so nothing reduces melee damage.
        assertTrue(vanir.hurt(player.damageSources().playerAttack(player), 5.0F));
        assertEquals(full - 5.0F, vanir.getHealth());
        // Clearing the invulnerability window left by the 5-point hit lets the 1000-point hit
        // count in full.
        vanir.invulnerableTime = 0;
        vanir.hurt(player.damageSources().playerAttack(player), 1000.0F);
        assertFalse(vanir.isAlive());
    }

    /** Kills count Vanir soldiers (as a player) and returns the Vanir armour pieces each one dropped. */
    private static int[] armourDropsOfKills(ServerPlayer player, int count) {
        // Holds one slot per kill: the number of Vanir armour items on the ground after that kill.
        int[] pieces = new int[count];
        // The box spans 10 blocks on each horizontal side of the kill point at 11100.5.
        AABB spot = new AABB(11090, 50, 11090, 11110, 80, 11110);
        for (int i = 0; i < count; i++) {
            // Created through the entity type and added directly, so no egg use or held item is
            // involved.
            VanirSoldier vanir = com.welbelix.sgjourney_mobs.ModEntities.VANIR_SOLDIER.get().create(TestGame.overworld());
            vanir.moveTo(11100.5, 64, 11100.5, 0.0F, 0.0F);
            vanir.setNoAi(true);
            TestGame.overworld().addFreshEntity(vanir);
            vanir.hurt(player.damageSources().playerAttack(player), 10000.0F);
            // Every item entity in the box is discarded, armour or not, so one kill's drops never
            // count toward the next.
            for (ItemEntity drop : TestGame.overworld().getEntitiesOfClass(ItemEntity.class, spot)) {
                if (drop.getItem().getItem() instanceof VanirArmorItem) pieces[i]++;
                drop.discard();
            }
            vanir.discard();
        }
        return pieces;
    }

    @Test
    void aFallenVanirDropsAtMostOneRandomArmourPieceAndNoneWithoutMobLoot() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_vanir_looter", 11100, 64, 11104);
        int[] pieces = armourDropsOfKills(player, 300);
        int total = 0;
        for (int count : pieces) {
            // At most one piece per kill, whatever the roll.
            assertTrue(count <= 1);
            total += count;
        }
        // One in twenty: about 15 of 300.
        assertTrue(total > 0 && total < 40, "pieces " + total);

        // The rule is turned off for 100 more kills and turned back on in finally, so a failed
        // assertion still leaves mob loot on for later tests.
        var mobLoot = TestGame.overworld().getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DOMOBLOOT);
        mobLoot.set(false);
        try {
            assertEquals(0, java.util.Arrays.stream(armourDropsOfKills(player, 100)).sum());
        } finally {
            mobLoot.set(true);
        }
    }
}
