// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.blocks.transporter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransporterEntity;

public abstract class AbstractTransporterBlock extends BaseEntityBlock {
    protected AbstractTransporterBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!oldState.is(newState.getBlock()) && !level.isClientSide() && level.getBlockEntity(pos) instanceof AbstractTransporterEntity<?> transporter)
            transporter.removeTransporterFromNetwork();
        super.onRemove(oldState, level, pos, newState, movedByPiston);
    }
}
