package com.welbelix.sgjourney_mobs.blocks.door;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.block_entities.door.GoauldDoorFrameBlockEntity;
import com.welbelix.sgjourney_mobs.block_entities.door.GoauldSecurityDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Door-frame camouflage and SGC blast doors. */
class DoorCamouflageAndBlastDoorTest {
    private final ServerLevel level = TestGame.overworld();

    @Test
    void frameTakesABlocksLookAndSneakClearsIt() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("camo", base.north(3), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_SECURITY_DOOR_1X1.get()), base.below());
        GoauldSecurityDoorBlockEntity door = assertInstanceOf(GoauldSecurityDoorBlockEntity.class, level.getBlockEntity(base.above()));
        BlockPos frame = base.above(2);

        BlockPlay.place(player, new ItemStack(Blocks.CHISELED_STONE_BRICKS), frame);
        GoauldDoorFrameBlockEntity camo = assertInstanceOf(GoauldDoorFrameBlockEntity.class, level.getBlockEntity(frame));
        assertEquals(Blocks.CHISELED_STONE_BRICKS, camo.getAppearance().getBlock());
        assertTrue(level.getBlockState(frame).getValue(GoauldDoorFrameBlock.CAMOUFLAGED));
        assertEquals(1, player.getMainHandItem().getCount());

        // A door block is no valid look: the click falls through and operates the door instead.
        BlockPlay.place(player, new ItemStack(ModBlocks.GOAULD_DOOR_PANEL.get()), frame);
        assertEquals(Blocks.CHISELED_STONE_BRICKS, camo.getAppearance().getBlock());
        assertTrue(door.isTargetOpen());

        // Sneaking with an empty hand clears the look without touching the door.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        BlockPlay.use(player, frame);
        assertNull(camo.getAppearance());
        assertFalse(level.getBlockState(frame).getValue(GoauldDoorFrameBlock.CAMOUFLAGED));
        assertTrue(door.isTargetOpen());
    }

    @Test
    void blastDoorBuildsItsHousingAndBreaksWhole() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("blast", base.north(3), Direction.SOUTH);
        BlockPlay.place(player, new ItemStack(ModBlocks.SGC_BLAST_DOOR_DROP_10X5.get()), base.below());
        // Facing north, the housing runs 10 blocks west from the anchor.
        for (int i = 0; i < 10; i++) {
            assertTrue(level.getBlockState(base.west(i)).is(ModBlocks.SGC_BLAST_DOOR_DROP_10X5.get()), "housing " + i);
            assertEquals(i, level.getBlockState(base.west(i)).getValue(SgcBlastDoorBlock.INDEX));
        }
        assertTrue(level.getBlockState(base.west(10)).isAir());

        // No room: a block in the housing row refuses placement.
        BlockPos other = base.south(3);
        level.setBlock(other.west(7), Blocks.STONE.defaultBlockState(), 3);
        BlockPlay.place(player, new ItemStack(ModBlocks.SGC_BLAST_DOOR_DROP_10X5.get()), other.below());
        assertTrue(level.getBlockState(other).isAir());

        // Breaking a middle housing block removes the whole row.
        BlockPlay.breakBlock(player, base.west(5));
        for (int i = 0; i < 10; i++) {
            assertTrue(level.getBlockState(base.west(i)).isAir(), "housing " + i);
        }
    }

    @Test
    void poweredHousingLowersTheSlabRowByRowAndRaisesItAgain() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("blast_wiring", base.north(3), Direction.SOUTH);
        // Hung five blocks up from the side of a pillar, so the four rows below the housing are free.
        for (int y = 0; y <= 5; y++) {
            level.setBlock(base.east().above(y), Blocks.STONE.defaultBlockState(), 3);
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.SGC_BLAST_DOOR_DROP_10X5.get()));
        BlockPlay.use(player, base.east().above(5), Direction.WEST);
        BlockPos anchor = base.above(5);
        assertEquals(0, level.getBlockState(anchor).getValue(SgcBlastDoorBlock.INDEX));
        BlockPlay.tickOverworld(2);
        assertTrue(level.getBlockState(anchor.below()).isAir());

        // Power on any housing block closes the door: one row every 3 ticks, 4 rows in all.
        level.setBlock(anchor.west(6).above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        BlockPlay.tickOverworld(20);
        for (int step = 1; step <= 4; step++) {
            assertTrue(level.getBlockState(anchor.west(9).below(step)).is(ModBlocks.SGC_BLAST_DOOR_PANEL.get()), "row " + step);
        }

        // Power off: the slab rises back into the housing.
        level.setBlock(anchor.west(6).above(), Blocks.AIR.defaultBlockState(), 3);
        BlockPlay.tickOverworld(20);
        for (int step = 1; step <= 4; step++) {
            assertTrue(level.getBlockState(anchor.west(2).below(step)).isAir(), "row " + step);
        }
    }
}
