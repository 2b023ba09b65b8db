/*
 * A supergate controller or frame segment whose block state carries its facing and whether the
 * ring is formed. Server-side ticks, scheduled ticks, clicks and removal are all passed to
 * OriSupergateBlockEntity. The FORMED flag decides whether the block draws its model and whether
 * its collision comes from the block entity.
 */
package com.welbelix.wayfarer;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A supergate controller or frame segment. The block entity does the work: it forms the ring on
 * use, ticks the formed gate, checks the ring again after loading and takes it apart on removal.
 * While formed, the block model is hidden and the frame's collision follows the ring.
 */
public final class OriSupergateBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<OriSupergateBlock> CODEC = simpleCodec(OriSupergateBlock::new);
    /**
     * Shares GateBlock's property, so both blocks use the same facing values.
     */
    public static final DirectionProperty FACING = GateBlock.FACING;
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    public static final BooleanProperty VIRTUAL = BooleanProperty.create("virtual");

    public OriSupergateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every state starts facing north, not formed and not virtual, until placement or the
        // block entity changes it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FORMED, false).setValue(VIRTUAL, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, or setValue on them throws.
        builder.add(FACING, FORMED, VIRTUAL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Turns the front toward the player who places it: a player looking north places a block
        // facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OriSupergateBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client; createTickerHelper gives one only when the type is
        // OriSupergate.ENTITY.
        return level.isClientSide ? null : createTickerHelper(type, OriSupergate.ENTITY,
                (lvl, pos, st, entity) -> entity.serverTick());
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled ticks run the block entity's check that its ring still holds after loading.
        if (level.getBlockEntity(pos) instanceof OriSupergateBlockEntity gate) gate.validateAfterLoad();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server acts on the click; sidedSuccess still reports success on the client so
        // the hand swings.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof OriSupergateBlockEntity gate) gate.interact(player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // A change to another state of this block keeps the gate. The block entity is notified
        // before super.onRemove, while it is still in the level.
        if (!state.is(replacement.getBlock()) && level.getBlockEntity(pos) instanceof OriSupergateBlockEntity gate) gate.removing();
        super.onRemove(state, level, pos, replacement, moved);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A formed block with no block entity falls back to a full cube.
        if (state.getValue(FORMED) && level.getBlockEntity(pos) instanceof OriSupergateBlockEntity gate) return gate.frameCollision();
        return Shapes.block();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The formed ring is drawn by OriSupergateRenderer.
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }
}
