/*
 * Backs the five non-controller cells of the bench table. Each cell knows its place through FACING
 * and PART, so GoauldMessHallBenchTableMultiblock.findController can work back to the controller.
 * A use on a bench cell goes to GoauldBenchSeatEntity.sit with the facing given by seatFacing,
 * while a use on the table cell passes. Breaking or otherwise removing any cell destroys the
 * controller block, whose own onRemove then dismantles the remaining parts.
 */
package com.welbelix.sgjourney_mobs.blocks.decor;

import com.welbelix.sgjourney_mobs.entities.GoauldBenchSeatEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One of the five cells the bench table controller places. Bench cells can be sat on; breaking
 * any cell breaks the whole table, which drops from the controller.
 */
public class GoauldMessHallBenchTablePartBlock extends Block {
    public static final MapCodec<GoauldMessHallBenchTablePartBlock> CODEC = simpleCodec(GoauldMessHallBenchTablePartBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Values are serialized by the Part names; each value fixes the cell's forward and right
     * offsets from the controller.
     */
    public static final EnumProperty<GoauldMessHallBenchTableMultiblock.Part> PART =
            EnumProperty.create("part", GoauldMessHallBenchTableMultiblock.Part.class);

    public GoauldMessHallBenchTablePartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults only; build sets both FACING and PART on every cell it places.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, GoauldMessHallBenchTableMultiblock.Part.FRONT_LEFT));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        GoauldMessHallBenchTableMultiblock.Part part = state.getValue(PART);
        // TABLE_RIGHT is the only part that is not a bench, so using it does nothing.
        if (!GoauldMessHallBenchTableMultiblock.isBenchPart(part)) {
            return InteractionResult.PASS;
        }
        // A front bench faces back toward the table: FRONT_LEFT with FACING=SOUTH seats the player
        // facing NORTH.
        return GoauldBenchSeatEntity.sit(level, pos, GoauldMessHallBenchTableMultiblock.seatFacing(part, state.getValue(FACING)), player);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking a part breaks the controller, which drops the table unless the player is in
        // creative mode.
        if (!level.isClientSide()) {
            // Null once the controller is gone or faces another way, in which case nothing more is
            // broken.
            BlockPos controller = GoauldMessHallBenchTableMultiblock.findController(level, pos, state);
            if (controller != null) {
                // Drops need a player outside creative mode who also has the right tool for the
                // controller's state; otherwise the table is destroyed with no drop.
                level.destroyBlock(controller, !player.isCreative() && player.hasCorrectToolForDrops(level.getBlockState(controller)), player);
            }
        }
        // The super call still runs, so this cell gets the normal break handling.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A part removed any other way also takes the controller down, with drops. While the
        // controller dismantles it is already gone, so nothing happens here.
        if (!level.isClientSide() && !state.is(newState.getBlock())) {
            BlockPos controller = GoauldMessHallBenchTableMultiblock.findController(level, pos, state);
            if (controller != null) {
                // Drops are on and no entity is given, since no player is involved here.
                level.destroyBlock(controller, true);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Bench cells get the low seat box and the table cell gets the table top and pedestal,
        // whatever the facing.
        return GoauldMessHallBenchTableMultiblock.isBenchPart(state.getValue(PART))
                ? GoauldMessHallBenchTableBlock.BENCH
                : GoauldMessHallBenchTableBlock.TABLE;
    }
}
