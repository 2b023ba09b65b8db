/*
 * Places an AE2 charger block, feeds it FE through its energy capability and inserts a Vanir
 * chestplate through its item handler. The test then follows the FE stored in the armour and the
 * AE left in the charger across ticks. Extraction is refused until the armour is full.
 */
package com.welbelix.sgjourney_mobs.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.AppEngStandIn;
import appeng.blockentity.misc.ChargerBlockEntity;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

/** A placed AE2 charger takes Vanir armour, pays its AE power into it each tick and holds it until full. */
class Ae2VanirChargingTest {
    @Test
    void theChargerFillsVanirArmourFromItsPowerAndKeepsItUntilFull() {
        ServerLevel level = TestGame.overworld();
        BlockPos pos = new BlockPos(22000, 100, 22000);
        level.setBlock(pos, AppEngStandIn.CHARGER.get().defaultBlockState(), 3);
        ChargerBlockEntity charger = assertInstanceOf(ChargerBlockEntity.class, level.getBlockEntity(pos));
        // The item handler is looked up with a null side, so it is the block's general handler
        // rather than a side-specific one.
        var slot = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        // 20,000 FE in is 10,000 AE.
        assertEquals(20_000, level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null).receiveEnergy(20_000, false));
        // insertItem returns the leftover stack, so an empty result means the chestplate was taken
        // whole.
        assertTrue(slot.insertItem(0, new ItemStack(ModItems.VANIR_CHESTPLATE.get()), false).isEmpty());
        assertTrue(slot.isItemValid(0, new ItemStack(ModItems.VANIR_LEGGINGS.get())), "armour is always accepted");
        assertFalse(slot.isItemValid(0, new ItemStack(Items.REDSTONE)), "AE2's own rule for other items: the slot is taken");
        var energy = slot.getStackInSlot(0).getCapability(Capabilities.EnergyStorage.ITEM);

        // 16,000 FE a tick at 2 FE per AE, then what power is left, then nothing.
        TestGame.tick(1);
        // From 10,000 AE, the first tick moves 16,000 FE, which is 8,000 AE at 2 FE per AE,
        // leaving 2,000 AE.
        assertEquals(16_000, energy.getEnergyStored());
        assertEquals(2_000, charger.getAECurrentPower(), 1.0E-9);
        TestGame.tick(2);
        // The remaining 2,000 AE becomes 4,000 FE over the next ticks, so 16,000 + 4,000 = 20,000
        // FE stored and the charger sits at 0.
        assertEquals(20_000, energy.getEnergyStored());
        assertEquals(0, charger.getAECurrentPower(), 1.0E-9);

        // extractItem returns an empty stack while the armour is below capacity.
        assertTrue(slot.extractItem(0, 1, false).isEmpty(), "held until full");
        // Offering a full capacity's worth of FE tops the piece up, after which extraction hands
        // the chestplate back.
        energy.receiveEnergy(VanirArmorItem.CHESTPLATE_CAPACITY, false);
        assertTrue(slot.extractItem(0, 1, false).is(ModItems.VANIR_CHESTPLATE.get()));
    }
}
