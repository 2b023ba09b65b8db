/*
 * Tests two multiblock control pieces in the shared overworld: placing them against a footprint
 * check, routing a click on any part cell to the core block's LIT state, and removing every cell
 * when one is broken. Each test asks BlockPlay.area for its own base and places the item against
 * the block below it, so the core sits at base and each part is reached by an offset from it.
 */
package com.welbelix.sgjourney_mobs.ancientchair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.BlockPlay;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.ancientpanel.AncientPanelBlock;
import com.welbelix.sgjourney_mobs.ancientpanel.AncientPanelRegistration;
import com.welbelix.sgjourney_mobs.entities.GoauldBenchSeatEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Ancient control chair (5x3x5, lights while used) and control panel (3x2x3, glow toggles). */
class AncientChairAndPanelTest {
    private final ServerLevel level = TestGame.overworld();

    @Test
    void chairBuildsSeatsLightsAndBreaksWhole() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("chair_user", base.north(4), Direction.SOUTH);
        // No room: a block in the 5x3x5 footprint refuses the chair.
        level.setBlock(base.east(2).above(2), Blocks.STONE.defaultBlockState(), 3);
        // Placing against base.below() puts the core at base, and the chair fills x and z offsets
        // -2..2 and y offsets 0..2. The stone at (2,2,0) lies on that footprint's edge, so the
        // placement returns FAIL. Clearing the cell afterwards with flag 3 gives the second
        // placement room.
        assertEquals(InteractionResult.FAIL, BlockPlay.place(player, new ItemStack(AncientChairRegistration.ITEM.get()), base.below()));
        level.setBlock(base.east(2).above(2), Blocks.AIR.defaultBlockState(), 3);

        BlockPlay.place(player, new ItemStack(AncientChairRegistration.ITEM.get()), base.below());
        assertTrue(level.getBlockState(base).is(AncientChairRegistration.CHAIR.get()));
        // Opposite corners (-2,2,2) and (2,0,-2) are checked so that both ends of the 5x3x5 span
        // are shown to hold part blocks.
        assertTrue(level.getBlockState(base.offset(-2, 2, 2)).is(AncientChairRegistration.PART.get()));
        assertTrue(level.getBlockState(base.offset(2, 0, -2)).is(AncientChairRegistration.PART.get()));

        // Using any part seats the player on the chair, which lights up.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The clicked cell (1,1,-2) is a part, not the core, so seating the player shows that a
        // part passes its use on to the chair.
        BlockPlay.use(player, base.offset(1, 1, -2), Direction.NORTH);
        assertInstanceOf(GoauldBenchSeatEntity.class, player.getVehicle());
        assertTrue(level.getBlockState(base).getValue(AncientChairBlock.LIT));
        player.stopRiding();
        // LIT is read only after a tick has passed since the player got off, so the chair is
        // expected to go dark on a tick rather than the moment the rider leaves.
        BlockPlay.tickOverworld(1);
        assertFalse(level.getBlockState(base).getValue(AncientChairBlock.LIT));

        // Breaking the far corner part must clear all 75 cells (5 by 3 by 5). The assertion
        // message names the offset of any cell that is left standing.
        BlockPlay.breakBlock(player, base.offset(-2, 2, 2));
        for (int x = -2; x <= 2; x++) {
            for (int y = 0; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    assertTrue(level.getBlockState(base.offset(x, y, z)).isAir(), x + "," + y + "," + z);
                }
            }
        }
    }

    @Test
    void panelGlowTogglesFromAnyPart() {
        BlockPos base = BlockPlay.area();
        ServerPlayer player = BlockPlay.player("panel_user", base.north(3), Direction.SOUTH);
        // The panel is placed lit, and its part at (1,1,1) marks the top corner of the 3x2x3 span
        // around the core at base.
        BlockPlay.place(player, new ItemStack(AncientPanelRegistration.ITEM.get()), base.below());
        assertTrue(level.getBlockState(base).is(AncientPanelRegistration.PANEL.get()));
        assertTrue(level.getBlockState(base).getValue(AncientPanelBlock.LIT));
        assertTrue(level.getBlockState(base.offset(1, 1, 1)).is(AncientPanelRegistration.PART.get()));

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Using the opposite corner part (-1,1,-1) switches the glow off. Using the core itself
        // then switches it on again, so both paths toggle the same LIT value.
        BlockPlay.use(player, base.offset(-1, 1, -1), Direction.NORTH);
        assertFalse(level.getBlockState(base).getValue(AncientPanelBlock.LIT));
        // Toggling keeps the structure.
        assertTrue(level.getBlockState(base.offset(1, 1, 1)).is(AncientPanelRegistration.PART.get()));
        BlockPlay.use(player, base);
        assertTrue(level.getBlockState(base).getValue(AncientPanelBlock.LIT));

        // Breaking the core must clear both the top corner and the bottom corner cells.
        BlockPlay.breakBlock(player, base);
        assertTrue(level.getBlockState(base.offset(1, 1, 1)).isAir());
        assertTrue(level.getBlockState(base.offset(-1, 0, -1)).isAir());
    }
}
