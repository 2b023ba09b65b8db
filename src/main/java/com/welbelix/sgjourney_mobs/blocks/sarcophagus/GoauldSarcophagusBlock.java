/*
 * Foot block of a three-cell sarcophagus; it owns the block entity, which ticks on both sides.
 * Placement asks GoauldSarcophagusMultiblock.canBuild whether the middle and head cells are free.
 * Only after the block is set does setPlacedBy have the multiblock build those cells on the
 * server, with the same facing and OPEN. Use goes to the block entity's interact, and removing the
 * block asks that block entity to take down the rest of the structure. The part block shares BODY
 * and OPEN with this block.
 */
package com.welbelix.sgjourney_mobs.blocks.sarcophagus;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.sarcophagus.GoauldSarcophagusBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Foot block and controller of the sarcophagus. The middle and head parts extend along FACING,
 * away from the player who placed it, like a bed.
 */
public class GoauldSarcophagusBlock extends BaseEntityBlock {
    public static final MapCodec<GoauldSarcophagusBlock> CODEC = simpleCodec(GoauldSarcophagusBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The part block reuses this same property object, so the lid state carries one name across
     * all three cells.
     */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    /**
     * Shared with the parts: the casket body, a little lower than a full block.
     */
    static final VoxelShape BODY = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 14.0D, 16.0D);

    public GoauldSarcophagusBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Unlike the rack and the table blocks, the player's direction is not flipped here.
        Direction facing = context.getHorizontalDirection();
        // Null refuses the placement when the middle or head cell is taken.
        if (!GoauldSarcophagusMultiblock.canBuild(context.getLevel(), context.getClickedPos(), facing)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Server only; the client receives the new part cells as block updates. OPEN is passed so
        // the parts start with the controller's lid state, which is false for a newly placed
        // block.
        if (!level.isClientSide()) {
            GoauldSarcophagusMultiblock.build(level, pos, state.getValue(FACING), state.getValue(OPEN));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // A held item with no use of its own on this block also ends here, because useItemOn is
        // not overridden.
        if (level.getBlockEntity(pos) instanceof GoauldSarcophagusBlockEntity sarcophagus) {
            sarcophagus.interact(player);
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Opening or closing the lid changes only OPEN and keeps the structure.
        if (!level.isClientSide() && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof GoauldSarcophagusBlockEntity sarcophagus) {
            // The block entity still exists at this point, because super.onRemove, which removes
            // it, runs afterwards.
            sarcophagus.removeStructure();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block entity renderer draws the casket and its lid.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return BODY;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldSarcophagusBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks on both sides, each with its own method, unlike the rack and the dialing computer,
        // which tick only on the server.
        if (level.isClientSide()) {
            return createTickerHelper(type, ModBlockEntities.GOAULD_SARCOPHAGUS.get(), GoauldSarcophagusBlockEntity::clientTick);
        }
        return createTickerHelper(type, ModBlockEntities.GOAULD_SARCOPHAGUS.get(), GoauldSarcophagusBlockEntity::serverTick);
    }
}
