/*
 * Places and runs a two-by-two staff rack whose lower corner block owns the block entity that
 * holds the staffs. partPositions fixes where the three part cells sit relative to the corner and
 * its facing; placement checks those cells and removal clears them. Item use and empty-hand use
 * both end in the static useRack and takeStaff, which GoauldStaffRackTopBlock also calls with the
 * corner's position, so a use on any part with a found corner reaches the same block entity. A
 * ticker drives that block entity on the server only.
 */
package com.welbelix.sgjourney_mobs.blocks.rack;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.block_entities.rack.GoauldStaffRackBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Lower corner of the two-by-two staff rack. Its block entity adds the side and top parts on its
 * first tick and holds the staffs; the parts hand every use on to this block.
 */
public class GoauldStaffRackBlock extends BaseEntityBlock {
    public static final MapCodec<GoauldStaffRackBlock> CODEC = simpleCodec(GoauldStaffRackBlock::new);
    /**
     * Horizontal only, so the clockwise turn in partPositions always stays in the horizontal
     * plane.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public GoauldStaffRackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North until getStateForPlacement sets the real facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * The three part cells: to the right (clockwise of facing), above, and above-right.
     */
    public static BlockPos[] partPositions(BlockPos rack, Direction facing) {
        // Example: a rack facing north turns right to east, so a corner at (0, 64, 0) gets parts
        // at (1, 64, 0), (0, 65, 0) and (1, 65, 0). GoauldStaffRackTopBlock.findRack walks these
        // same offsets backwards and must stay in step with them.
        Direction right = facing.getClockWise();
        return new BlockPos[]{rack.relative(right), rack.above(), rack.relative(right).above()};
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The rack faces the player. The block entity fills only air, so the three part cells
        // must be empty or the placement is refused.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Level level = context.getLevel();
        for (BlockPos part : partPositions(context.getClickedPos(), facing)) {
            // The build-height check stops an upper cell from falling outside the world's height,
            // where no part could be placed.
            if (level.isOutsideBuildHeight(part) || !level.getBlockState(part).isAir()) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        return useRack(stack, level, pos, player, hand, hitResult);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return takeStaff(level, pos, player, hitResult);
    }

    /**
     * A staff in hand goes onto the rack. Any other item skips the rack, so only an empty hand
     * reaches takeStaff.
     */
    static ItemInteractionResult useRack(ItemStack stack, Level level, BlockPos rackPos, Player player,
                                         InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand passes on, so the game falls back to useWithoutItem and a staff is taken
        // instead.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // A non-staff item, or a missing block entity, skips the empty-hand path, so holding
        // something else never takes a staff off the rack.
        if (!GoauldStaffRackBlockEntity.isStaffWeapon(stack)
                || !(level.getBlockEntity(rackPos) instanceof GoauldStaffRackBlockEntity rack)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        rack.insertStaff(player, hand, stack);
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Takes the staff from the slot under the hit point, measured from the lower corner.
     */
    static InteractionResult takeStaff(Level level, BlockPos rackPos, Player player, BlockHitResult hitResult) {
        // PASS when no rack block entity stands at rackPos.
        if (!(level.getBlockEntity(rackPos) instanceof GoauldStaffRackBlockEntity rack)) {
            return InteractionResult.PASS;
        }
        // The facing comes from the corner's own state, not the clicked cell, and the hit location
        // is in world coordinates. So a hit on a part cell picks its slot in the same way as a hit
        // on the corner.
        rack.removeStaff(player, rack.slotFromHit(hitResult.getLocation(), rack.getBlockState().getValue(FACING)));
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Zero without a block entity. The parts read this same value, so all four cells give one
        // signal.
        return level.getBlockEntity(pos) instanceof GoauldStaffRackBlockEntity rack ? rack.getComparatorSignal() : 0;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block itself changes, so a facing change made with the same block
        // keeps both the staffs and the parts. The staffs drop before super.onRemove, which
        // removes the block entity.
        if (!level.isClientSide() && !state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof GoauldStaffRackBlockEntity rack) {
                rack.dropContents();
            }
            // The parts go with the rack; parts of a neighbouring rack facing another way stay.
            for (BlockPos part : partPositions(pos, state.getValue(FACING))) {
                BlockState partState = level.getBlockState(part);
                // Only top blocks with the rack's facing are removed, and without drops. The part
                // block has no onRemove of its own, so this never loops back into the rack.
                if (partState.is(ModBlocks.GOAULD_STAFF_RACK_TOP.get())
                        && partState.getValue(GoauldStaffRackTopBlock.FACING) == state.getValue(FACING)) {
                    level.removeBlock(part, false);
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The rack is a block model; the renderer draws the staffs on it.
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes the rotation that carries the facing across the mirror axis.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldStaffRackBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Server only; the client gets no ticker, so the part-building tick never runs there.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.GOAULD_STAFF_RACK.get(), GoauldStaffRackBlockEntity::serverTick);
    }
}
