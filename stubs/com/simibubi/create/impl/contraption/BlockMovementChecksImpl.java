// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.impl.contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/** Whether a contraption may take a block; with no block-specific rule the piston push reaction decides. */
public final class BlockMovementChecksImpl {
    private BlockMovementChecksImpl() {
    }

    public static boolean isMovementAllowed(BlockState state, Level level, BlockPos pos) {
        return isMovementAllowedFallback(state, level, pos);
    }

    private static boolean isMovementAllowedFallback(BlockState state, Level level, BlockPos pos) {
        PushReaction reaction = state.getPistonPushReaction();
        return reaction != PushReaction.BLOCK && reaction != PushReaction.DESTROY;
    }
}
