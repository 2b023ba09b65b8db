/*
 * Checks the cartouche table through the same packets its screen sends, delivered by
 * BlockPlay.clientSends as if from the given player. Each packet names the table's position, and
 * the table acts on it only while that player has the table's menu open, so each test opens the
 * menu by use before sending. Results are read back from the table's block entity: its inventory,
 * the cartouche it holds and its draft data, including after a save and reload.
 */
package com.welbelix.sgjourney_mobs.blocks.stargate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.stargate.CartoucheTableBlockEntity;
import com.welbelix.sgjourney_mobs.menu.CartoucheTableMenu;
import com.welbelix.sgjourney_mobs.network.ServerboundCraftCartouchePacket;
import com.welbelix.sgjourney_mobs.network.ServerboundProgramCartouchePacket;
import com.welbelix.sgjourney_mobs.stargate.DialingComputerCartouche;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.povstalec.sgjourney.common.init.ItemInit;
import org.junit.jupiter.api.Test;
import com.welbelix.sgjourney_mobs.network.ServerboundSaveCartoucheDraftPacket;

/** Cartouche table: CRAFT BLANK and PROGRAM from its screen's packets. */
class CartoucheTableTest {
    private final ServerLevel level = TestGame.overworld();

    @Test
    void craftsABlankThenProgramsAddressAndName() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("scribe", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.CARTOUCHE_TABLE.get()), base.below());
        CartoucheTableBlockEntity table = assertInstanceOf(CartoucheTableBlockEntity.class, level.getBlockEntity(base));
        var inventory = table.getInventory();
        // Five bricks and two paper, so one craft leaves 1 brick and 1 paper, as checked below.
        inventory.insertItem(CartoucheTableBlockEntity.MATERIAL_SLOT, new ItemStack(Items.CHISELED_STONE_BRICKS, 5), false);
        inventory.insertItem(CartoucheTableBlockEntity.PAPER_SLOT, new ItemStack(Items.PAPER, 2), false);

        // Packets count only while the sender has this table's menu open.
        BlockPlay.clientSends(player, new ServerboundCraftCartouchePacket(base));
        assertTrue(table.getCartouche().isEmpty());
        // An empty hand so the use below opens the menu.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        assertInstanceOf(CartoucheTableMenu.class, player.containerMenu);

        // CRAFT BLANK: 4 chiseled stone bricks and 1 paper make a stone cartouche.
        BlockPlay.clientSends(player, new ServerboundCraftCartouchePacket(base));
        assertTrue(table.getCartouche().is(ItemInit.STONE_CARTOUCHE.get()));
        assertEquals(1, inventory.getStackInSlot(CartoucheTableBlockEntity.MATERIAL_SLOT).getCount());
        assertEquals(1, inventory.getStackInSlot(CartoucheTableBlockEntity.PAPER_SLOT).getCount());
        // A second craft is refused while the output holds a cartouche.
        BlockPlay.clientSends(player, new ServerboundCraftCartouchePacket(base));
        // The paper count staying at 1 shows that nothing was spent.
        assertEquals(1, inventory.getStackInSlot(CartoucheTableBlockEntity.PAPER_SLOT).getCount());

        // PROGRAM: a bad address is refused with a message; a good one is written without the origin.
        BlockPlay.clientSends(player, new ServerboundProgramCartouchePacket(base, "1-2-0-4-5-6", "Nowhere"));
        assertEquals(0, DialingComputerCartouche.readProgrammableSymbols(table.getCartouche()).length);
        assertTrue(player.getReceivedMessages().stream().anyMatch(m -> m.getString().startsWith("Invalid address")));
        // Here the 0 ends the address and is dropped, so six symbols are stored. The given name
        // becomes the cartouche's hover name.
        BlockPlay.clientSends(player, new ServerboundProgramCartouchePacket(base, "27-7-15-32-12-30-0", "Abydos"));
        assertArrayEquals(new int[] {27, 7, 15, 32, 12, 30}, DialingComputerCartouche.readProgrammableSymbols(table.getCartouche()));
        assertEquals("Abydos", table.getCartouche().getHoverName().getString());
        player.closeContainer();
    }

    /** The screen's draft, sent on close, is kept slot by slot (bad slots empty, the origin kept) and survives a save and load. */
    @Test
    void theDraftSentOnCloseIsKeptAndSaved() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("drafter", base.north(2), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.CARTOUCHE_TABLE.get()), base.below());
        CartoucheTableBlockEntity table = (CartoucheTableBlockEntity) level.getBlockEntity(base);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base);
        // The draft string is comma-separated, with one entry per slot.
        BlockPlay.clientSends(player, new ServerboundSaveCartoucheDraftPacket(base, "12,x,,60,0,3"));
        player.closeContainer();
        // 12 is kept; "x", the empty entry and 60 become -1; 0 and 3 are kept. The last three of
        // the nine slots, which were not sent, are -1.
        int[] expected = {12, -1, -1, -1, 0, 3, -1, -1, -1};
        int[] draft = new int[9];
        // getDraftData is read one index at a time into a plain array for comparison.
        for (int i = 0; i < 9; i++) draft[i] = table.getDraftData().get(i);
        assertArrayEquals(expected, draft);

        // A fresh block entity at the same place loads what the table saves, giving a
        // save-and-load round trip.
        CartoucheTableBlockEntity reloaded = new CartoucheTableBlockEntity(base, table.getBlockState());
        reloaded.loadWithComponents(table.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
        for (int i = 0; i < 9; i++) draft[i] = reloaded.getDraftData().get(i);
        assertArrayEquals(expected, draft);
        // A draft packet for a table whose menu is not open changes nothing.
        BlockPlay.clientSends(player, new ServerboundSaveCartoucheDraftPacket(base, "1,2,3"));
        assertEquals(12, table.getDraftData().get(0));
    }
}
