/*
 * Controller block of a multi-block lobby. Placement is allowed only when
 * DungeonLobbyMultiblock.canBuild accepts the clicked position and a facing taken from the player.
 * Once the block is placed, the server asks DungeonLobbyMultiblock to build the parts. The one
 * FACING value is passed to build, rotateNorthShape and removeParts, so the parts, the outline and
 * the later cleanup all follow the same orientation. Using the block hands the player and this
 * position to DungeonPartyManager.openLobby.
 */
package com.welbelix.sgjourney_mobs.blocks.dungeon;

import com.welbelix.sgjourney_mobs.dungeon.DungeonPartyManager;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Controller of the dungeon lobby multiblock. Using it opens the party lobby; placing it builds the
 * three parts of DungeonLobbyMultiblock and breaking it removes them.
 */
public class DungeonLobbyBlock extends Block {
    /**
     * Built from the properties-only constructor; codec() returns it.
     */
    public static final MapCodec<DungeonLobbyBlock> CODEC = simpleCodec(DungeonLobbyBlock::new);
    /**
     * Only the four horizontal directions, so the part layout and rotateNorthShape never get UP or
     * DOWN.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The front half of the lower block, as seen facing north.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 0.5D);

    public DungeonLobbyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A successful placement always overwrites this facing, so north only matters for states
        // made without a placement context.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The horizontal direction is the one the player looks along, and its opposite turns the
        // front toward the player. For example, a player looking north places a block with FACING
        // south.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // Placement is refused when any part position is occupied.
        return DungeonLobbyMultiblock.canBuild(context, context.getClickedPos(), facing)
                ? defaultBlockState().setValue(FACING, facing)
                : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // setPlacedBy also runs on the client, and this guard makes build run only on the server.
        if (!level.isClientSide()) {
            DungeonLobbyMultiblock.build(level, pos, state.getValue(FACING));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change that keeps this block, such as a rotation setting a new FACING, is not a
        // removal, so the parts stay. Only a change to a different block clears them, and the old
        // state's facing locates them.
        if (!state.is(newState.getBlock())) {
            DungeonLobbyMultiblock.removeParts(level, pos, state.getValue(FACING));
        }
        // The parts are cleared before the base removal handling runs.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline is derived from NORTH_SHAPE on each call rather than cached per facing.
        return DungeonLobbyMultiblock.rotateNorthShape(NORTH_SHAPE, state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only a ServerPlayer can open the lobby, so on the client this test fails and nothing is
        // opened.
        if (player instanceof ServerPlayer serverPlayer) {
            DungeonPartyManager.openLobby(serverPlayer, pos);
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here, or the setValue calls in the constructor and at
        // placement fail.
        builder.add(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // For example, CLOCKWISE_90 turns north into east. This only returns the new controller
        // state and does not touch the parts.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes the rotation it implies for the current facing. LEFT_RIGHT on a
        // north-facing block gives CLOCKWISE_180 and ends facing south, while on an east-facing
        // block it gives NONE.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
