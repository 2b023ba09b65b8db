/*
 * Checks a Goa'uld enchanting table that keeps its bookshelves and lapis inside its block entity
 * rather than reading shelves placed around it in the world. Each test places the table in a fresh
 * area of the shared overworld, opens it with an empty hand, and then drives the menus through
 * slots and button ids. BOOKSHELF_BUTTON and ENCHANT_BUTTON swap player.containerMenu between the
 * enchanting menu and the shelf menu, so the current menu must be fetched again after each swap.
 * Lapis and shelves live in the table entity, so every menu opened on it sees the same items.
 */
package com.welbelix.sgjourney_mobs.blocks.enchanting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.enchanting.GoauldEnchantingTableBlockEntity;
import com.welbelix.sgjourney_mobs.menu.GoauldBookshelfMenu;
import com.welbelix.sgjourney_mobs.menu.GoauldEnchantmentMenu;
import dev.shadowsoffire.apothic_enchanting.ApothicEnchantingStandIn;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Goa'uld enchanting table with its stored bookshelves and their Apothic Enchanting stats. */
class GoauldEnchantingTableTest {
    /**
     * All tests share one server overworld, so each one works in its own area from
     * BlockPlay.area().
     */
    private final ServerLevel level = TestGame.overworld();

    @Test
    void shelvesStoredInTheTablePowerItsEnchantingRows() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("enchanter", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_ENCHANTING_TABLE.get()), base.below());
        GoauldEnchantingTableBlockEntity table = assertInstanceOf(GoauldEnchantingTableBlockEntity.class, level.getBlockEntity(base));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Using the table with an empty hand opens its menu rather than placing the held item.
        BlockPlay.use(player, base);
        GoauldEnchantmentMenu enchanting = assertInstanceOf(GoauldEnchantmentMenu.class, player.containerMenu);
        // Slot 1 is the lapis slot and slot 0 the item slot; filling lapis first means the book
        // below gets its costs computed straight away.
        enchanting.getSlot(1).set(new ItemStack(Items.LAPIS_LAZULI, 5));

        // With no shelves a book is offered rows of 1, 2 and 3.
        enchanting.getSlot(0).set(new ItemStack(Items.BOOK));
        assertArrayEquals(new int[] {1, 2, 3}, enchanting.costs);

        // SHELVES (100) swaps to the shelf menu; the lapis stays with the table, not the player.
        assertTrue(enchanting.clickMenuButton(player, GoauldEnchantmentMenu.BOOKSHELF_BUTTON));
        GoauldBookshelfMenu shelves = assertInstanceOf(GoauldBookshelfMenu.class, player.containerMenu);
        // The lapis count is read from the table entity itself, since the shelf menu has no lapis
        // slot.
        assertEquals(5, table.getLapis().getCount());
        assertTrue(enchanting.getSlot(1).getItem().isEmpty());
        // Slots 0 to 7 of the shelf menu are the stored shelf slots, one bookshelf each.
        for (int i = 0; i < 8; i++) {
            shelves.getSlot(i).set(new ItemStack(Items.BOOKSHELF));
        }

        // Back to enchanting: the lapis is in its slot again, and 8 shelves at power 2 give 16:
        // rows of a third, two thirds and all.
        shelves.clickMenuButton(player, GoauldBookshelfMenu.ENCHANT_BUTTON);
        enchanting = assertInstanceOf(GoauldEnchantmentMenu.class, player.containerMenu);
        assertEquals(5, enchanting.getSlot(1).getItem().getCount());
        enchanting.getSlot(0).set(new ItemStack(Items.BOOK));
        // Worked numbers: 8 shelves times 2 gives 16; 16/3 is 5 and 2*16/3 is 10 under integer
        // division, and the last row is the full 16.
        assertArrayEquals(new int[] {5, 10, 16}, enchanting.costs);
        // Closing leaves the lapis with the table, which is why the break below still drops all 5.
        player.closeContainer();

        // Breaking the table drops its shelves and lapis.
        BlockPlay.breakBlock(player, base);
        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(3));
        assertEquals(8, drops.stream().filter(e -> e.getItem().is(Items.BOOKSHELF)).mapToInt(e -> e.getItem().getCount()).sum());
        assertEquals(5, drops.stream().filter(e -> e.getItem().is(Items.LAPIS_LAZULI)).mapToInt(e -> e.getItem().getCount()).sum());
        // The drops are discarded so that later tests counting item entities in the shared
        // overworld don't see them.
        drops.forEach(ItemEntity::discard);
    }

    @Test
    void lapisOneOfTwoPlayersTakesFromTheTableIsGoneForTheOther() {
        BlockPos base = BlockPlay.area();
        ServerPlayer taker = BlockPlay.player("lapis_taker", base.north(2), Direction.SOUTH);
        ServerPlayer watcher = BlockPlay.player("lapis_watcher", base.south(2), Direction.NORTH);
        BlockPlay.place(taker, new ItemStack(ModBlocks.GOAULD_ENCHANTING_TABLE.get()), base.below());
        GoauldEnchantingTableBlockEntity table = assertInstanceOf(GoauldEnchantingTableBlockEntity.class, level.getBlockEntity(base));
        // The lapis is put straight into the table entity, so both menus opened below start out
        // showing the same 5.
        table.setLapis(new ItemStack(Items.LAPIS_LAZULI, 5));
        taker.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        watcher.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(taker, base);
        GoauldEnchantmentMenu taken = assertInstanceOf(GoauldEnchantmentMenu.class, taker.containerMenu);
        BlockPlay.use(watcher, base);
        GoauldEnchantmentMenu watched = assertInstanceOf(GoauldEnchantmentMenu.class, watcher.containerMenu);

        // The taker shift-clicks the lapis into their inventory; the server sends the change at once.
        taken.clicked(1, 0, ClickType.QUICK_MOVE, taker);
        taken.broadcastChanges();
        // One tick lets the watcher's menu pick up the emptied slot before it is checked.
        TestGame.tick(1);
        assertTrue(watched.getSlot(1).getItem().isEmpty());

        // Both menus are closed before the checks, so the assertions also show that closing does
        // not hand the lapis to either player a second time.
        watcher.closeContainer();
        taker.closeContainer();
        assertTrue(table.getLapis().isEmpty());
        // The watcher must not end up holding lapis, or the 5 would exist twice.
        assertFalse(watcher.getInventory().contains(new ItemStack(Items.LAPIS_LAZULI)));
        assertTrue(taker.getInventory().contains(new ItemStack(Items.LAPIS_LAZULI)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void apothicStatsOfTheStoredShelvesReachTheTableAndItsOffersEnchantUnlessFiltered() throws ReflectiveOperationException {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("apothic_enchanter", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_ENCHANTING_TABLE.get()), base.below());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        assertTrue(player.containerMenu.clickMenuButton(player, GoauldEnchantmentMenu.BOOKSHELF_BUTTON));
        GoauldBookshelfMenu shelves = assertInstanceOf(GoauldBookshelfMenu.class, player.containerMenu);
        // Shelf slots 0 and 1 hold plain bookshelves and slot 2 the filtering shelf, whose slot
        // index fixes the filter slot used further down.
        shelves.getSlot(0).set(new ItemStack(Items.BOOKSHELF));
        shelves.getSlot(1).set(new ItemStack(Items.BOOKSHELF));
        shelves.getSlot(2).set(new ItemStack(ApothicEnchantingStandIn.FILTERING_SHELF_ITEM.get()));
        shelves.clickMenuButton(player, GoauldBookshelfMenu.ENCHANT_BUTTON);
        GoauldEnchantmentMenu enchanting = assertInstanceOf(GoauldEnchantmentMenu.class, player.containerMenu);

        // Apothic's data: a bookshelf has eterna 2, the filtering shelf eterna 1, quanta 2 and arcana 2.
        assertTrue(enchanting.hasApothicStats());
        // Eterna adds up over the stored shelves: 2 + 2 + 1 = 5. Quanta and arcana come from the
        // filtering shelf alone.
        assertEquals(5F, enchanting.getEterna());
        assertEquals(2F, enchanting.getQuanta());
        assertEquals(2F, enchanting.getArcana());

        // Clicking the first row (cost 1) needs one lapis and one level: with no levels it is refused.
        enchanting.getSlot(1).set(new ItemStack(Items.LAPIS_LAZULI, 5));
        enchanting.getSlot(0).set(new ItemStack(Items.BOOK));
        // A freshly made player has level 0, so the cost-1 row is refused and the book is left as
        // it is.
        assertFalse(enchanting.clickMenuButton(player, 0));
        assertTrue(enchanting.getSlot(0).getItem().is(Items.BOOK));

        // With levels the offer, Apothic's selection of the one enchantment there is, turns the book into an
        // enchanted book storing it, and one lapis and one level are spent.
        player.experienceLevel = 3;
        // With levels set to 3, row 0 is now affordable.
        assertTrue(enchanting.clickMenuButton(player, 0));
        ItemStack book = enchanting.getSlot(0).getItem();
        assertTrue(book.is(Items.ENCHANTED_BOOK));
        Holder<Enchantment> looting = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.LOOTING);
        // getEnchantmentsForCrafting reads the enchantments stored on the book, and the set must
        // hold looting and nothing else.
        assertEquals(Set.of(looting), EnchantmentHelper.getEnchantmentsForCrafting(book).keySet());
        assertEquals(4, enchanting.getSlot(1).getItem().getCount());
        assertEquals(2, player.experienceLevel);
        // Slot 0 is cleared, so the enchanted book is held only by the local variable when it
        // moves into the filter slot.
        enchanting.getSlot(0).set(ItemStack.EMPTY);

        // That book, as a filter under the filtering shelf (shelf 2's first book slot), keeps looting out of the offers.
        assertTrue(enchanting.clickMenuButton(player, GoauldEnchantmentMenu.BOOKSHELF_BUTTON));
        shelves = assertInstanceOf(GoauldBookshelfMenu.class, player.containerMenu);
        // Book slots follow all the shelf slots and are grouped BOOKS_PER_SHELF per shelf, so
        // shelf index 2 starts at BOOKSHELF_SLOTS + 2 * BOOKS_PER_SHELF.
        Slot filter = shelves.getSlot(GoauldEnchantingTableBlockEntity.BOOKSHELF_SLOTS + 2 * GoauldBookshelfMenu.BOOKS_PER_SHELF);
        // The filter slot has to accept an enchanted book; otherwise set() below would put the
        // book in without the slot's own check.
        assertTrue(filter.mayPlace(book));
        filter.set(book);
        shelves.clickMenuButton(player, GoauldBookshelfMenu.ENCHANT_BUTTON);
        enchanting = assertInstanceOf(GoauldEnchantmentMenu.class, player.containerMenu);
        // getEnchantmentList is private in EnchantmentMenu, so it is reached through reflection.
        // invoke still dispatches to the override in the menu subclass.
        Method offers = EnchantmentMenu.class.getDeclaredMethod("getEnchantmentList", RegistryAccess.class, ItemStack.class, int.class, int.class);
        offers.setAccessible(true);
        // An empty list means the only enchantment on offer, looting, has been filtered out for a
        // plain book.
        assertTrue(((List<EnchantmentInstance>) offers.invoke(enchanting, level.registryAccess(), new ItemStack(Items.BOOK), 0, 30)).isEmpty());
        enchanting.getSlot(0).set(new ItemStack(Items.BOOK));
        // With nothing left to offer, the click fails even though the player still has 2 levels.
        assertFalse(enchanting.clickMenuButton(player, 0));
        assertTrue(enchanting.getSlot(0).getItem().is(Items.BOOK));
        // The lapis count stays at 4, so the refused click spent nothing.
        assertEquals(4, enchanting.getSlot(1).getItem().getCount());
        player.closeContainer();
    }
}
