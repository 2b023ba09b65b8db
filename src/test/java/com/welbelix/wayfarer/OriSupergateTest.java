package com.welbelix.wayfarer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J42: a square of supergate segments forms into an Ori supergate when its controller is right-clicked, and comes apart again. */
class OriSupergateTest {
    @AfterEach
    void removeGates() {
        GateSite.removeGates();
    }

    private static final int SIZE = 17;

    /** Builds the square frame, controller in the middle of the bottom row, all facing south. */
    private static void frame(BlockPos controller, BlockPos skip) {
        var level = TestGame.overworld();
        var segment = OriSupergate.SEGMENT.defaultBlockState().setValue(OriSupergateBlock.FACING, Direction.SOUTH);
        for (int x = -8; x <= 8; x++)
            for (int y = 0; y < SIZE; y++) {
                if (x != -8 && x != 8 && y != 0 && y != SIZE - 1) continue;
                BlockPos pos = controller.offset(x, y, 0);
                if (!pos.equals(controller) && !pos.equals(skip)) level.setBlock(pos, segment, 3);
            }
        level.setBlock(controller, OriSupergate.CORE.defaultBlockState().setValue(OriSupergateBlock.FACING, Direction.SOUTH), 3);
    }

    @Test
    void rightClickingTheControllerFormsTheGateOrReportsWhatIsWrong() {
        BlockPos controller = new BlockPos(22000, 100, 22000);
        var player = GateSite.floorAndPlayer("t1_supergate", controller, 10);
        var level = TestGame.overworld();
        BlockPos gap = controller.offset(8, 10, 0);
        frame(controller, gap);

        GateSite.use(player, controller, Direction.SOUTH);
        assertTrue(GateSite.messages(player).stream().anyMatch(line -> line.contains("1 unformed Supergate Segment.")), GateSite.messages(player).toString());
        assertFalse(level.getBlockState(controller).getValue(OriSupergateBlock.FORMED));

        level.setBlock(gap, OriSupergate.SEGMENT.defaultBlockState().setValue(OriSupergateBlock.FACING, Direction.SOUTH), 3);
        BlockPos inside = controller.offset(0, 1, 0); // on the ring, inside the square
        level.setBlock(inside, Blocks.COBBLESTONE.defaultBlockState(), 3);
        GateSite.use(player, controller, Direction.SOUTH);
        assertTrue(GateSite.messages(player).stream().anyMatch(line -> line.startsWith("Clear ")), GateSite.messages(player).toString());

        level.setBlock(inside, Blocks.AIR.defaultBlockState(), 3);
        player.setShiftKeyDown(true);
        GateSite.use(player, controller, Direction.SOUTH);
        assertTrue(GateSite.messages(player).contains("Supergate 17 x 17 is ready to form. Right-click the controller with an empty hand."));
        player.setShiftKeyDown(false);
        GateSite.use(player, controller, Direction.SOUTH);
        assertTrue(level.getBlockState(controller).getValue(OriSupergateBlock.FORMED), GateSite.messages(player).toString());
        assertTrue(GateSite.messages(player).stream().anyMatch(line -> line.startsWith("Ori Supergate formed: 17 x 17.")));
        var formed = player.getAdvancements().getOrStartProgress(
                player.getServer().getAdvancements().get(OriSupergate.id("ori/supergate_formed")));
        assertTrue(formed.isDone());
    }

    @Test
    void breakingAFormedRingPartTakesTheGateApartAndRefundsTheSegments() {
        BlockPos controller = new BlockPos(22100, 100, 22000);
        var player = GateSite.floorAndPlayer("t1_supergate_break", controller, 10);
        var level = TestGame.overworld();
        frame(controller, null);
        GateSite.use(player, controller, Direction.SOUTH);
        assertTrue(level.getBlockState(controller).getValue(OriSupergateBlock.FORMED));

        BlockPos part = controller.offset(0, 1, 0);
        assertTrue(level.getBlockState(part).getValue(OriSupergateBlock.VIRTUAL));
        level.destroyBlock(part, false);
        assertFalse(level.getBlockState(controller).getValue(OriSupergateBlock.FORMED));
        assertTrue(level.getBlockState(controller.offset(0, 16, 0)).isAir());
        int refunded = level.getEntitiesOfClass(ItemEntity.class, new AABB(controller).inflate(3)).stream()
                .filter(item -> item.getItem().is(OriSupergate.SEGMENT.asItem())).mapToInt(item -> item.getItem().getCount()).sum();
        assertEquals(4 * SIZE - 4 - 1, refunded);
    }
}
