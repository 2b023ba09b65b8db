/*
 * Defines a horizontally facing generator block with a lit flag, leaving its work to
 * BasicGeneratorBlockEntity. When placed, the block turns its front toward the player, and its
 * shape narrows along the facing axis. On the server, the ticker forwards each tick to the
 * entity's static tick. Using the block without an item opens the entity's menu and sends the
 * position along. When the block is replaced by a different block, its inventory drops before the
 * base removal logic runs.
 */
package com.welbelix.wayfarer;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BasicGeneratorBlock extends BaseEntityBlock {
    /**
     * Used when facing north or south: full width on X, inset to 1 to 14.5 pixels on Z, 15.5
     * pixels tall.
     */
    private static final VoxelShape NS = Block.box(0.0, 0.0, 1.0, 16.0, 15.5, 14.5);
    /**
     * The same box turned a quarter turn, used when facing east or west.
     */
    private static final VoxelShape EW = Block.box(1.0, 0.0, 0.0, 14.5, 15.5, 16.0);
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Facing east has axis X, so EW is chosen; north or south picks NS.
        return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis() == Direction.Axis.Z ? NS : EW;
    }
    /**
     * simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<BasicGeneratorBlock> CODEC = simpleCodec(BasicGeneratorBlock::new);
    public BasicGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults to north and unlit; setValue only works because createBlockStateDefinition adds
        // both properties.
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.LIT, false));
    }
    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the default state, placement and rotation
        // would throw when setting them.
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT);
    }
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking north places a block facing south, with its front toward them.
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }
    /**
     * MODEL is needed because BaseEntityBlock otherwise renders invisibly.
     */
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BasicGeneratorBlockEntity(pos, state);
    }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, and createTickerHelper yields null if the given type is not
        // GENERATOR_ENTITY.
        return level.isClientSide ? null : createTickerHelper(type, Wayfarer.GENERATOR_ENTITY.get(),
                (lvl, pos, st, entity) -> BasicGeneratorBlockEntity.tick(lvl, pos, st, (BasicGeneratorBlockEntity) entity));
    }
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Players who may not build, such as those in adventure mode, or who may not interact at
        // this position, get FAIL on both sides.
        if (!player.mayBuild() || !level.mayInteract(player, pos)) return InteractionResult.FAIL;
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof BasicGeneratorBlockEntity generator) {
            // The position written here is the extra data the client-side menu receives when it
            // opens.
            serverPlayer.openMenu(generator, buffer -> buffer.writeBlockPos(pos));
        }
        // Returns SUCCESS on the client so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Dropping only when the block itself changes keeps state-only updates, such as LIT
        // toggling, from spilling the inventory.
        if (!state.is(replacement.getBlock()) && level.getBlockEntity(pos) instanceof BasicGeneratorBlockEntity generator) generator.dropInventory();
        // The base call comes after the drop, while the block entity can still be looked up at
        // pos.
        super.onRemove(state, level, pos, replacement, moved);
    }
    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING, rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }
    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that maps the current facing, then applied
        // through rotate.
        return rotate(state, mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }
}
