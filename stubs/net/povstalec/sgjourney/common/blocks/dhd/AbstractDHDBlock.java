// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.blocks.dhd;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.dhd.AbstractDHDEntity;

public abstract class AbstractDHDBlock extends BaseEntityBlock {
    protected AbstractDHDBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!oldState.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof AbstractDHDEntity<?> dhd && dhd.getDHD() != null)
            dhd.getDHD().receiverCache().clearTwoWays();
        super.onRemove(oldState, level, pos, newState, movedByPiston);
    }
}
