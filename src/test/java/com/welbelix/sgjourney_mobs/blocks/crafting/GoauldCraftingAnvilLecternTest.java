/*
 * Covers three Goa'uld workstation blocks. The crafting table's grid is mirrored into its block
 * entity as hologram items only while its menu is open, and the table matches recipes that a
 * vanilla grid does not. The anvil's menu spends FE stored in the block on a repair button. The
 * lectern places a vanilla lectern block entity. Each test opens its block with an empty hand
 * through BlockPlay.use and then drives the returned menu directly.
 */
package com.welbelix.sgjourney_mobs.blocks.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.anvil.GoauldAnvilBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.crafting.GoauldCraftingTableBlockEntity;
import com.welbelix.sgjourney_mobs.menu.GoauldAnvilMenu;
import com.welbelix.sgjourney_mobs.menu.GoauldCraftingTableMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.Test;

/** Goa'uld crafting table, anvil (RF repair) and lectern. */
class GoauldCraftingAnvilLecternTest {
    private final ServerLevel level = TestGame.overworld();

    @Test
    void craftingTableShowsTheGridAsAHologramWhileOpen() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("crafter", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_CRAFTING_TABLE.get()), base.below());
        GoauldCraftingTableBlockEntity table = assertInstanceOf(GoauldCraftingTableBlockEntity.class, level.getBlockEntity(base));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        GoauldCraftingTableMenu menu = assertInstanceOf(GoauldCraftingTableMenu.class, player.containerMenu);
        menu.getSlot(5).set(new ItemStack(Items.DIAMOND));
        menu.broadcastChanges();
        assertTrue(table.getHologramItem(5).is(Items.DIAMOND));
        player.closeContainer();
        // Closing the menu empties the hologram slot, so the hologram exists only while the table
        // is in use.
        assertTrue(table.getHologramItem(5).isEmpty());
    }

    @Test
    void craftingTableMakesGoauldTableRecipesThatAPlainCraftingGridDoesNot() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("goauld_crafter", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_CRAFTING_TABLE.get()), base.below());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        GoauldCraftingTableMenu menu = assertInstanceOf(GoauldCraftingTableMenu.class, player.containerMenu);
        Item hieroglyphs = ModBlocks.GOLD_HIEROGLYPH_BLOCK.get().asItem();

        // One gold ingot makes a gold hieroglyph block; shift-clicking the result takes it and uses up the gold.
        menu.getSlot(5).set(new ItemStack(Items.GOLD_INGOT));
        assertTrue(menu.getSlot(0).getItem().is(hieroglyphs));
        // QUICK_MOVE on slot 0 is a shift-click on the result. Afterwards the single ingot in slot
        // 5 is used up, and with no input left the result slot is empty.
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        assertTrue(player.getInventory().contains(new ItemStack(hieroglyphs)));
        assertTrue(menu.getSlot(5).getItem().isEmpty());
        assertTrue(menu.getSlot(0).getItem().isEmpty());
        player.closeContainer();

        // A vanilla crafting table's grid does not know the recipe.
        CraftingMenu plain = new CraftingMenu(1, player.getInventory(), ContainerLevelAccess.create(level, base));
        plain.getSlot(5).set(new ItemStack(Items.GOLD_INGOT));
        assertTrue(plain.getSlot(0).getItem().isEmpty());
    }

    @Test
    void anvilRepairsWithStoredEnergyOnlyAboveTheMinimum() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("smith", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_ANVIL.get()), base.below());
        assertInstanceOf(GoauldAnvilBlockEntity.class, level.getBlockEntity(base));
        // The anvil's energy is reached through its UP face, and this same handle is filled and
        // drained throughout the test.
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, base, Direction.UP);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        GoauldAnvilMenu menu = assertInstanceOf(GoauldAnvilMenu.class, player.containerMenu);
        ItemStack armour = new ItemStack(ModItems.KULL_CHESTPLATE.get());
        // A chestplate with 80 damage goes into slot 0, the slot the RF repair works on.
        armour.setDamageValue(80);
        menu.getSlot(0).set(armour);

        // Below 1000 FE the RF REPAIR button does nothing.
        energy.receiveEnergy(999, false);
        // With 999 FE stored, clickMenuButton returns false and the damage stays at 80, so 1000 FE
        // is the minimum.
        assertFalse(menu.clickMenuButton(player, GoauldAnvilMenu.RF_REPAIR_BUTTON));
        assertEquals(80, armour.getDamageValue());
        // 5000 FE in all mends 50 of the 80 points, at 100 FE each.
        energy.receiveEnergy(4001, false);
        // 999 + 4001 = 5000 FE. At 100 FE per point that buys 50 points, so 80 drops to 30 and the
        // store ends at 0. The later extract of 10 returning 0 confirms it is empty. The repaired
        // damage is read back from the menu slot.
        assertTrue(menu.clickMenuButton(player, GoauldAnvilMenu.RF_REPAIR_BUTTON));
        assertEquals(30, menu.getSlot(0).getItem().getDamageValue());
        assertEquals(0, energy.getEnergyStored());
        assertEquals(0, energy.extractEnergy(10, false));
    }

    @Test
    void lecternIsAVanillaLectern() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("reader", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_LECTERN.get()), base.below());
        LecternBlockEntity lectern = assertInstanceOf(LecternBlockEntity.class, level.getBlockEntity(base));
        // isValid confirms that the vanilla LECTERN block entity type accepts this block's state.
        assertTrue(BlockEntityType.LECTERN.isValid(lectern.getBlockState()));
    }
}
