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

/** J53: the galaxy status board is placed as a 3x2 multiblock that charts the galaxy state and opens on use. */
class GalaxyStatusBoardTest {
    @Test
    void placedBoardAssemblesChartsTheLordsAndOpensFromAnyCell() {
        var level = TestGame.overworld();
        var player = TestGame.player("T4Cartographer");
        player.teleportTo(level, 1800.5, 64, 1805.5, 0, 0);
        BlockPos wall = new BlockPos(1800, 64, 1800);
        for (int x = -3; x <= 3; x++) for (int y = 0; y <= 3; y++) level.setBlock(wall.offset(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
        ItemStack board = new ItemStack(GalaxyMapRegistration.ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, board);
        BlockPos front = wall.above();
        player.gameMode.useItemOn(player, level, board, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(front).add(0, 0, 0.5), Direction.SOUTH, front, false));

        BlockPos anchor = front.south();
        assertTrue(level.getBlockState(anchor).is(GalaxyMapRegistration.PANEL.get()));
        int parts = 0;
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-3, -2, 0), anchor.offset(3, 2, 0))) {
            if (level.getBlockState(pos).is(GalaxyMapRegistration.PART.get())) parts++;
        }
        assertEquals(5, parts, "the anchor and five parts make the 3x2 board");

        // The chart shows lords whose campaign has started, as Apophis's does when a player reaches Chulak.
        ApophisCampaign.activate(level, GalaxyDirector.get(level));
        GalaxyDirector.get(level).systemLord("apophis").setHate(321);
        GalaxyDirector.get(level).data().setDirty();
        TestGame.tick(40);
        var entity = (GalaxyMapEntity) level.getBlockEntity(anchor);
        assertTrue(entity.snapshot().lords().stream().anyMatch(lord -> lord.id().equals("apophis") && lord.hate() == 321),
                entity.snapshot().lords().toString());

        BlockPos part = null;
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-3, -2, 0), anchor.offset(3, 2, 0))) {
            if (part == null && level.getBlockState(pos).is(GalaxyMapRegistration.PART.get())) part = pos.immutable();
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        InteractionResult used = player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(part), Direction.SOUTH, part, false));
        assertTrue(used.consumesAction(), used.toString());
    }
}
