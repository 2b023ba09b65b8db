/*
 * Checks two wall-mounted multiblocks in the shared TestGame overworld, each built by clicking the
 * south face of a stone wall so that the anchor lands one block south of the clicked block. The
 * status board test counts the anchor and its part cells. It then raises a campaign lord's hate in
 * the GalaxyDirector and reads the anchor block entity's snapshot after a wait. Last, it uses an
 * empty hand on a part cell. The window test shows that one occupied cell refuses the whole
 * placement, and that removing any single part clears the anchor and every part.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.ApophisCampaign;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The galaxy status board is placed as a 3x2 multiblock that charts the galaxy state and opens on use; the 6x4 window needs its whole space and falls as one. */
class GalaxyStatusBoardTest {
    @Test
    void placedBoardAssemblesChartsTheLordsAndOpensFromAnyCell() {
        var level = TestGame.overworld();
        var player = TestGame.player("T4Cartographer");
        player.teleportTo(level, 1800.5, 64, 1805.5, 0, 0);
        BlockPos wall = new BlockPos(1800, 64, 1800);
        // Builds a stone wall 7 wide (x 1797..1803) and 4 tall (y 64..67) in the plane z = 1800,
        // so the click has a solid face and every board cell has wall behind it; flag 3 is the
        // usual neighbour-update plus client-sync setting.
        for (int x = -3; x <= 3; x++) for (int y = 0; y <= 3; y++) level.setBlock(wall.offset(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
        ItemStack board = new ItemStack(GalaxyMapRegistration.ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, board);
        BlockPos front = wall.above();
        // The hit point is the block centre pushed 0.5 in z, which lies on the south face, and the
        // face is SOUTH, so the placement resolves to front.south(), the cell later read as the
        // anchor.
        player.gameMode.useItemOn(player, level, board, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(front).add(0, 0, 0.5), Direction.SOUTH, front, false));

        BlockPos anchor = front.south();
        assertTrue(level.getBlockState(anchor).is(GalaxyMapRegistration.PANEL.get()));
        int parts = 0;
        // The scan covers a 7x5 area around the anchor in the wall plane, wider than 3x2, so the
        // count holds whichever way from the anchor the board extends.
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-3, -2, 0), anchor.offset(3, 2, 0))) {
            if (level.getBlockState(pos).is(GalaxyMapRegistration.PART.get())) parts++;
        }
        assertEquals(5, parts, "the anchor and five parts make the 3x2 board");

        // The chart shows lords whose campaign has started, as Apophis's does when a player reaches Chulak.
        ApophisCampaign.activate(level, GalaxyDirector.get(level));
        // Setting hate alone is not enough: the director data is marked dirty, and the 40-tick
        // wait must be long enough for the block entity to rebuild its snapshot before it is read.
        GalaxyDirector.get(level).systemLord("apophis").setHate(321);
        GalaxyDirector.get(level).data().setDirty();
        TestGame.tick(40);
        var entity = (GalaxyMapEntity) level.getBlockEntity(anchor);
        // The second argument prints the whole lord list when the lookup fails, which shows what
        // the snapshot actually held.
        assertTrue(entity.snapshot().lords().stream().anyMatch(lord -> lord.id().equals("apophis") && lord.hate() == 321),
                entity.snapshot().lords().toString());

        BlockPos part = null;
        // The part == null guard keeps the first part met in iteration order; immutable() is
        // required because betweenClosed hands out one reused mutable position.
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-3, -2, 0), anchor.offset(3, 2, 0))) {
            if (part == null && level.getBlockState(pos).is(GalaxyMapRegistration.PART.get())) part = pos.immutable();
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty hand means the click reaches the block's own use handling rather than placing
        // anything; consumesAction shows that a part cell, not only the anchor, opens the board.
        InteractionResult used = player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(part), Direction.SOUTH, part, false));
        assertTrue(used.consumesAction(), used.toString());
    }

    /**
     * Counts WINDOW_PART cells in a 9 wide by 5 tall area starting at the anchor's row; the anchor
     * is a WINDOW block, so a full 6x4 window of 24 cells counts 23.
     */
    private static int windowParts(net.minecraft.server.level.ServerLevel level, BlockPos anchor) {
        int parts = 0;
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-4, 0, 0), anchor.offset(4, 4, 0))) {
            if (level.getBlockState(pos).is(GalaxyMapRegistration.WINDOW_PART.get())) parts++;
        }
        return parts;
    }

    @Test
    void aWindowNeedsItsWholeSixByFourSpaceAndBreakingOnePartTakesItAllDown() {
        var level = TestGame.overworld();
        var player = TestGame.player("T4WindowFitter");
        player.teleportTo(level, 1900.5, 64, 1806.5, 0, 0);
        BlockPos wall = new BlockPos(1900, 64, 1800);
        // A 9 by 6 stone wall leaves room for the full 6x4 window behind any placement orientation
        // tried here.
        for (int x = -4; x <= 4; x++) for (int y = 0; y <= 5; y++) level.setBlock(wall.offset(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
        BlockPos front = wall.above();
        BlockPos anchor = front.south();
        BlockPos blocker = anchor.offset(-3, 3, 0); // the top cell at the far end (facing south, +u runs west)
        // Putting stone in one cell the window would need is enough to make the whole placement
        // fail.
        level.setBlock(blocker, Blocks.STONE.defaultBlockState(), 3);
        ItemStack window = new ItemStack(GalaxyMapRegistration.WINDOW_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, window);
        BlockHitResult click = new BlockHitResult(Vec3.atCenterOf(front).add(0, 0, 0.5), Direction.SOUTH, front, false);
        player.gameMode.useItemOn(player, level, window, InteractionHand.MAIN_HAND, click);
        assertTrue(level.getBlockState(anchor).isAir(), "one blocked cell refuses the whole window");
        // A count still at 1 shows a refused placement does not use up the item.
        assertEquals(1, window.getCount());

        level.removeBlock(blocker, false);
        // The same click and the same stack are reused, so the only change from the failed attempt
        // is the cleared cell.
        player.gameMode.useItemOn(player, level, window, InteractionHand.MAIN_HAND, click);
        assertTrue(level.getBlockState(anchor).is(GalaxyMapRegistration.WINDOW.get()));
        assertEquals(23, windowParts(level, anchor), "the anchor and 23 parts make the 6x4 window");

        // removeBlock with isMoving false takes out one part cell without a player break, yet the
        // anchor and all 23 parts still go.
        level.removeBlock(anchor.offset(2, 1, 0), false);
        assertTrue(level.getBlockState(anchor).isAir());
        assertEquals(0, windowParts(level, anchor), "breaking one part takes the whole window down");
    }
}
