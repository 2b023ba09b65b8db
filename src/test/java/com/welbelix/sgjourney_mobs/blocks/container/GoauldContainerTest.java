/*
 * Drives the Goa'uld container through placement, opening and breaking. The core block's TYPE
 * property records whether the full 2x2 build formed (LEFT) or placement fell back to one cell
 * (SINGLE). A part cell opens a menu backed by the core's block entity, and breaking any cell
 * clears all four cells and drops what was stored. Comparator output is read from the core's
 * state.
 */
package com.welbelix.sgjourney_mobs.blocks.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.container.GoauldContainerBlockEntity;
import com.welbelix.sgjourney_mobs.menu.GoauldContainerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Goa'uld container: 2x2 build, opening from any part, comparator, break with contents. */
class GoauldContainerTest {
    private final ServerLevel level = TestGame.overworld();

    @Test
    void placedCabinetOpensFromItsPartsAndDropsItsItemsWhenBroken() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("cabinet", base.north(3), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_CONTAINER.get()), base.below());
        // LEFT on the core marks a formed 2x2. The second test gets SINGLE instead when a cell is
        // blocked.
        assertEquals(ChestType.LEFT, level.getBlockState(base).getValue(GoauldContainerBlock.TYPE));
        // Facing north, the 2x2 extends east and up.
        assertTrue(level.getBlockState(base.east().above()).is(ModBlocks.GOAULD_CONTAINER_PART.get()));
        // The block entity belongs to the core at base. The menu opened from a part writes into
        // this object.
        GoauldContainerBlockEntity cabinet = assertInstanceOf(GoauldContainerBlockEntity.class, level.getBlockEntity(base));

        // Using the top-right part opens the cabinet's 27 slots.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPlay.use(player, base.east().above(), Direction.NORTH);
        // Setting menu slot 0 shows up as the block entity's item 0, which proves that the menu
        // and the block entity share one inventory.
        GoauldContainerMenu menu = assertInstanceOf(GoauldContainerMenu.class, player.containerMenu);
        menu.getSlot(0).set(new ItemStack(Items.DIAMOND, 64));
        assertEquals(64, cabinet.getItem(0).getCount());
        // 64 diamonds in one of 27 slots fill only part of the container, so the signal must be
        // above 0 (not empty) and below 15 (not full).
        int signal = level.getBlockState(base).getAnalogOutputSignal(level, base);
        assertTrue(signal > 0 && signal < 15, "comparator " + signal);
        player.closeContainer();

        // Breaking a part breaks the cabinet: all four cells go, the diamonds drop.
        BlockPlay.breakBlock(player, base.east());
        assertTrue(level.getBlockState(base).isAir());
        assertTrue(level.getBlockState(base.above()).isAir());
        assertTrue(level.getBlockState(base.east().above()).isAir());
        // Item entities are collected within 4 blocks of base and their counts summed, since the
        // dropped diamonds may be split across several entities. They are discarded afterwards so
        // they do not remain in the shared level.
        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(4));
        assertEquals(64, drops.stream().filter(e -> e.getItem().is(Items.DIAMOND)).mapToInt(e -> e.getItem().getCount()).sum());
        drops.forEach(ItemEntity::discard);
    }

    @Test
    void withoutRoomItStaysASingleBlock() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("cabinet_small", base.north(3), Direction.SOUTH);
        // Stone on the top-right cell (east and above) leaves no room for the 2x2. Placement still
        // succeeds as a SINGLE block, and no part appears in the other cells.
        level.setBlock(base.east().above(), Blocks.STONE.defaultBlockState(), 3);
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_CONTAINER.get()), base.below());
        assertEquals(ChestType.SINGLE, level.getBlockState(base).getValue(GoauldContainerBlock.TYPE));
        assertTrue(level.getBlockState(base.east()).isAir());
        assertTrue(level.getBlockState(base.above()).isAir());
    }
}
