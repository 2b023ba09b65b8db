/*
 * Controller block of the generator, with state FACING, LIT and FORMED. FORMED is the very
 * property instance the part blocks use. Placement turns FACING toward the player, and use opens
 * the block entity's menu with the position written for the receiving side. On a real removal on
 * the server, the block entity clears the formed visuals and unlinks the ports before the base
 * removal runs. A ticker runs the block entity's serverTick only on the server.
 */
package com.welbelix.sgjourney_mobs.blocks.generator;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.generator.GoauldGeneratorControllerBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The generator's controller. It sits in a face of the 5x5x5 structure with FACING pointing out of
 * the structure, finds and checks the structure itself, and opens the generator menu.
 */
public class GoauldGeneratorControllerBlock extends BaseEntityBlock {
    public static final MapCodec<GoauldGeneratorControllerBlock> CODEC = simpleCodec(GoauldGeneratorControllerBlock::new);
    /**
     * Full six-way facing, unlike a horizontal one, so the controller can also sit in the top or
     * bottom face.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * Sharing one property object with GoauldGeneratorPartBlock lets code set FORMED the same way
     * on controller and parts.
     */
    public static final BooleanProperty FORMED = GoauldGeneratorPartBlock.FORMED;

    public GoauldGeneratorControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new controller is unlit and unformed, pointing north.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LIT, false)
                .setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT, FORMED);
    }

    /**
     * getNearestLookingDirection includes up and down. A player looking straight down gets FACING
     * UP, and one looking east gets WEST.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player, which points it out of the structure the player builds
        // behind it.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only a server player with the controller's block entity present opens the menu. The
        // position goes into the buffer so the other side can find the controller.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof GoauldGeneratorControllerBlockEntity controller) {
            serverPlayer.openMenu(controller, buffer -> buffer.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Turning LIT or FORMED on and off keeps the block; only a real removal takes the
        // structure's formed look and port links with it.
        if (!level.isClientSide() && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof GoauldGeneratorControllerBlockEntity controller) {
            // These calls run before super.onRemove, while the block entity still exists. The base
            // removal would remove the block entity, and then nothing would clear the visuals or
            // links.
            controller.clearFormationVisuals();
            controller.unlinkPorts();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock would otherwise render INVISIBLE.
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation leaves UP and DOWN unchanged, so a controller in a top or bottom face keeps its
        // facing.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirror is applied as the rotation it implies; vertical facings come out unchanged.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldGeneratorControllerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns null unless the type is GOAULD_GENERATOR_CONTROLLER, and the
        // client never ticks.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.GOAULD_GENERATOR_CONTROLLER.get(), GoauldGeneratorControllerBlockEntity::serverTick);
    }
}
