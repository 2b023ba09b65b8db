// Stand-in for Structurize (not the real code): only what this mod uses.
package com.ldtteam.structurize.blueprints.v1;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import java.util.HashMap;
import java.util.Map;

/** A structure to build: block states by position inside it, and the offset of its primary (anchor) block. */
public class Blueprint {
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private BlockPos primaryBlockOffset = BlockPos.ZERO;

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        states.put(pos.immutable(), state);
    }

    public BlockPos getPrimaryBlockOffset() {
        return primaryBlockOffset;
    }

    public void setPrimaryBlockOffset(BlockPos offset) {
        this.primaryBlockOffset = offset;
    }
}
