/*
 * Invisible block filling a gate's portal cells that stays only while its owning gate is ready for
 * vehicles, rechecking every 20 game ticks and removing itself otherwise.
 */
package com.welbelix.wayfarer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class GateTrainPortalBlock extends Block {
    /**
     * Height of this cell above the owning gate, up to 100.
     */
    public static final IntegerProperty V = IntegerProperty.create("v", 0, 100);
    public GateTrainPortalBlock(BlockBehaviour.Properties p) { super(p); registerDefaultState(stateDefinition.any().setValue(GatePartBlock.FACING, Direction.NORTH).setValue(GatePartBlock.U, 4).setValue(V, 2)); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(GatePartBlock.FACING, GatePartBlock.U, V); }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    // Position of the gate block that owns this portal cell
    static BlockPos owner(BlockPos pos, BlockState state) { Direction f = state.getValue(GatePartBlock.FACING); return pos.relative(f.getOpposite()).relative(f.getClockWise(), -(state.getValue(GatePartBlock.U) - 4)).below(state.getValue(V)); }
    /**
     * Ticks are scheduled only on the server; the first check comes 20 ticks after placement.
     */
    @Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) { if (!level.isClientSide) level.scheduleTick(pos, this, 20); }
    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Rescheduling keeps the check going; if the owner is missing, not a GateBlockEntity, or
        // not ready, the cell is removed.
        if (level.getBlockEntity(owner(pos, state)) instanceof GateBlockEntity gate && GateVehicleCompat.ready(gate)) level.scheduleTick(pos, this, 20);
        else level.removeBlock(pos, false);
    }
}
