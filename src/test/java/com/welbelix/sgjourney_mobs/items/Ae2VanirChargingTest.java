package com.welbelix.sgjourney_mobs.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.blockentity.misc.ChargerBlockEntity;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

/** J58: an AE2 charger (the test stand-in beside these tests) takes Vanir armour, pays its AE power into it and holds it until full. */
class Ae2VanirChargingTest {
    @Test
    void theChargerFillsVanirArmourFromItsPowerAndKeepsItUntilFull() {
        TestGame.server();
        ChargerBlockEntity charger = new ChargerBlockEntity(10_000);
        ItemStack chest = new ItemStack(ModItems.VANIR_CHESTPLATE.get());
        var energy = chest.getCapability(Capabilities.EnergyStorage.ITEM);
        assertTrue(charger.filter.allowInsert(charger.inv, 0, chest));
        assertFalse(charger.filter.allowInsert(charger.inv, 0, new ItemStack(Items.REDSTONE)), "AE2's own rule for other items");
        charger.inv.slot = chest;

        // 16,000 FE a cycle at 2 FE per AE, then what power is left, then nothing.
        assertTrue(charger.doWork());
        assertEquals(16_000, energy.getEnergyStored());
        assertEquals(2_000, charger.power, 1.0E-9);
        assertTrue(charger.doWork());
        assertEquals(20_000, energy.getEnergyStored());
        assertFalse(charger.doWork());

        assertFalse(charger.filter.allowExtract(charger.inv, 0, 1));
        energy.receiveEnergy(VanirArmorItem.CHESTPLATE_CAPACITY, false);
        assertTrue(charger.filter.allowExtract(charger.inv, 0, 1));
    }
}
