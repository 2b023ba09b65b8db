/*
 * Part block for the side and upper cells of a staff rack; it holds no state but its facing. Each
 * handler first finds the owning lower corner with findRack and then forwards to it. Item use and
 * empty-hand use go through GoauldStaffRackBlock's static useRack and takeStaff, comparators read
 * the corner's signal, and breaking a part destroys the corner. With no corner found, use passes
 * and the signal is zero.
 */
package com.welbelix.sgjourney_mobs.blocks.rack;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Side or top part of the staff rack. Use, comparators and breaking all go to the lower corner.
 */
public class GoauldStaffRackTopBlock extends Block {
    public static final MapCodec<GoauldStaffRackTopBlock> CODEC = simpleCodec(GoauldStaffRackTopBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public GoauldStaffRackTopBlock(BlockBehaviour.Properties properties) {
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

    /**
     * The lower corner this part belongs to: the rack with the same facing for which this cell is
     * the right, upper or upper-right part. Null when there is none.
     */
    @Nullable
    public static BlockPos findRack(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        // The inverse of GoauldStaffRackBlock.partPositions, with left undoing the right step. For
        // a north rack at (0, 64, 0), the upper-right part at (1, 65, 0) tries (0, 65, 0), then
        // (1, 64, 0), which are both parts, and then finds the corner at (0, 64, 0).
        BlockPos[] candidates = {pos.relative(left), pos.below(), pos.below().relative(left)};
        for (BlockPos candidate : candidates) {
            BlockState rack = level.getBlockState(candidate);
            // The facing must match, so a neighbouring rack that faces another way is never taken
            // as the owner. When more than one candidate matches, the first in candidate order
            // wins.
            if (rack.getBlock() instanceof GoauldStaffRackBlock && rack.getValue(GoauldStaffRackBlock.FACING) == facing) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        BlockPos rack = findRack(level, pos, state);
        // Without a corner the part acts like a plain block: PASS_TO_DEFAULT lets the game try
        // useWithoutItem, which then passes as well.
        return rack == null
                ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : GoauldStaffRackBlock.useRack(stack, level, rack, player, hand, hitResult);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        BlockPos rack = findRack(level, pos, state);
        return rack == null ? InteractionResult.PASS : GoauldStaffRackBlock.takeStaff(level, rack, player, hitResult);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        BlockPos rack = findRack(level, pos, state);
        // Reads through the corner's block state, so every cell reports exactly what the corner
        // block reports.
        return rack == null ? 0 : level.getBlockState(rack).getAnalogOutputSignal(level, rack);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking a part breaks the rack, which drops itself and its staffs unless the player is
        // in creative mode (the staffs drop either way).
        if (!level.isClientSide()) {
            BlockPos rack = findRack(level, pos, state);
            if (rack != null) {
                // Drops need a survival player holding the right tool for the corner's state; the
                // tool is checked against the corner, not this part. destroyBlock runs the
                // corner's onRemove, which also clears the part cells that share this facing.
                level.destroyBlock(rack, !player.isCreative() && player.hasCorrectToolForDrops(level.getBlockState(rack)), player);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
