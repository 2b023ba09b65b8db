/*
 * Equips a player with Vanir pieces charged through their item energy capability, then has a no-AI
 * Serpent Guard deal mob-attack damage. Health, stored FE and motion show how much the armour
 * absorbed and what it cost. A full set also stops knockback and puts out fire. A partial set
 * covers only its share and is capped by the energy it holds. The Kull helmet is also checked to
 * resolve to the HEAD slot.
 */
package com.welbelix.sgjourney_mobs.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.entities.SerpentGuard;
import com.welbelix.sgjourney_mobs.entities.SpawnEggPlay;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

/** Armour: powered Vanir armour absorbs damage for FE, a full set stops knockback and fire; the Kull helmet is worn on the head. */
class ArmourTest {
    /**
     * Builds a fresh stack and fills it through its FE capability; passing 0 gives an uncharged
     * piece that still counts toward the set.
     */
    private static ItemStack charged(net.minecraft.world.item.Item piece, int energy) {
        ItemStack stack = new ItemStack(piece);
        stack.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(energy, false);
        return stack;
    }

    private static int stored(ItemStack stack) {
        return stack.getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored();
    }

    @Test
    void aChargedFullVanirSetTakesTheBlowOnItsEnergyAndStopsKnockbackAndFire() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_vanir_wearer", 10000, 64, 10000);
        SerpentGuard guard = SpawnEggPlay.useEgg(player, ModItems.SERPENT_GUARD_SPAWN_EGG.get(), SerpentGuard.class, 10000, 64, 10002);
        guard.setNoAi(true);
        ItemStack chest = charged(ModItems.VANIR_CHESTPLATE.get(), 1_000_000);
        // Only the chestplate holds energy, yet all four slots are filled so the full-set effects
        // apply.
        player.setItemSlot(EquipmentSlot.HEAD, charged(ModItems.VANIR_HELMET.get(), 0));
        player.setItemSlot(EquipmentSlot.CHEST, chest);
        player.setItemSlot(EquipmentSlot.LEGS, charged(ModItems.VANIR_LEGGINGS.get(), 0));
        player.setItemSlot(EquipmentSlot.FEET, charged(ModItems.VANIR_BOOTS.get(), 0));
        player.setDeltaMovement(Vec3.ZERO);

        // A 6-point hit leaves health at 20, and the chestplate drops from 1,000,000 to 400,000
        // FE, so each absorbed point costs 100,000 FE.
        player.hurt(player.damageSources().mobAttack(guard), 6.0F);
        assertEquals(20.0F, player.getHealth());
        assertEquals(400_000, stored(chest));
        // Motion is zeroed before the hit, so still being Vec3.ZERO afterwards shows that no
        // knockback was applied.
        assertEquals(Vec3.ZERO, player.getDeltaMovement());

        player.igniteForSeconds(5.0F);
        TestGame.tick(1);
        // A single tick after being set on fire, the full set has already cleared the remaining
        // fire ticks.
        assertEquals(0, player.getRemainingFireTicks());

        assertSame(EquipmentSlot.HEAD, player.getEquipmentSlotForItem(new ItemStack(ModItems.KULL_HELMET.get())));
    }

    @Test
    void aPartialSetCoversOnlyItsShareAndNoMoreThanItsEnergyPays() {
        TestGame.server();
        ServerPlayer player = SpawnEggPlay.playerAt("t2_vanir_partial", 10100, 64, 10000);
        SerpentGuard guard = SpawnEggPlay.useEgg(player, ModItems.SERPENT_GUARD_SPAWN_EGG.get(), SerpentGuard.class, 10100, 64, 10002);
        guard.setNoAi(true);
        ItemStack chest = charged(ModItems.VANIR_CHESTPLATE.get(), 1_000_000);
        ItemStack legs = charged(ModItems.VANIR_LEGGINGS.get(), 0);
        player.setItemSlot(EquipmentSlot.CHEST, chest);
        player.setItemSlot(EquipmentSlot.LEGS, legs);

        // Chestplate and leggings cover 70%: 7 of 10 damage is absorbed, drained from the chestplate first
        // (the cost is rounded up, so a float 7.0000005 may cost one FE more).
        player.hurt(player.damageSources().mobAttack(guard), 10.0F);
        // At 100,000 FE per point, absorbing 7 of 10 costs 700,000 FE, leaving 300,000 (within 1
        // for rounding); health drops 3, from 20 to 17.
        assertEquals(17.0F, player.getHealth(), 1.0E-4);
        assertEquals(300_000, stored(chest), 1);

        // The next hit wants 7 again but only 300,000 FE (3 damage) are left.
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().mobAttack(guard), 10.0F);
        // Only 3 points are absorbed this time, so 7 get through: 17 - 7 = 10, and the chestplate
        // ends empty.
        assertEquals(10.0F, player.getHealth(), 1.0E-3);
        assertEquals(0, stored(chest));
    }
}
