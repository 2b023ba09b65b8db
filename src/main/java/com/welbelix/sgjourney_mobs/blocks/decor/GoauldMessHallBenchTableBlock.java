/*
 * Places and removes the six-cell bench table through GoauldMessHallBenchTableMultiblock.
 * getStateForPlacement runs canBuild first, and setPlacedBy then fills the five part cells on the
 * server. onRemove dismantles the parts that still match this controller's facing. TABLE and BENCH
 * are package-visible so the part block uses the same shapes.
 */
package com.welbelix.sgjourney_mobs.blocks.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Controller of the mess-hall bench table: the left table cell. Placing it adds the other table
 * cell and both benches; breaking it takes them away.
 */
public class GoauldMessHallBenchTableBlock extends Block {
    public static final MapCodec<GoauldMessHallBenchTableBlock> CODEC = simpleCodec(GoauldMessHallBenchTableBlock::new);
    /**
     * Every part stores the same facing, and dismantle and findController match on it, so it must
     * stay equal across all six cells.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Shared with the part cells: the table top on a central pedestal, and a bench seat as high
     * as the seat entity (10/16).
     */
    static final VoxelShape TABLE = Shapes.or(
            Block.box(0.0D, 13.0D, 0.0D, 16.0D, 16.0D, 16.0D),
            Block.box(5.0D, 0.0D, 5.0D, 11.0D, 13.0D, 11.0D));
    /**
     * The same box for every facing and for both benches, one pixel in from each z side.
     */
    static final VoxelShape BENCH = Block.box(0.0D, 0.0D, 1.0D, 16.0D, 10.0D, 15.0D);

    public GoauldMessHallBenchTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Null refuses the placement when any of the five part cells is taken.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // Facing is opposite the placer's look: a player looking north gives SOUTH, so the front
        // benches are built one block south.
        if (!GoauldMessHallBenchTableMultiblock.canBuild(context.getLevel(), context.getClickedPos(), facing)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The super call comes first; the parts are added only after it.
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server builds, and the parts reach clients through the block updates that build
        // sends.
        if (!level.isClientSide()) {
            GoauldMessHallBenchTableMultiblock.build(level, pos, state.getValue(FACING));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change to another state of this same block keeps the parts in place.
        if (!level.isClientSide() && !state.is(newState.getBlock())) {
            // dismantle removes the parts without drops, so the table drops only from this
            // controller.
            GoauldMessHallBenchTableMultiblock.dismantle(level, pos, state.getValue(FACING));
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The controller is always a table cell, so it never needs the bench shape.
        return TABLE;
    }
}
