/*
 * Defines the dungeon exit block with a horizontal FACING and a CAMOUFLAGED flag. When a builder
 * uses it with a block item, that block's default state goes to the block entity's setAppearance
 * on the server. A sneaking builder with an empty hand clears the appearance, and any other
 * empty-hand use asks DungeonPartyManager to open the exit controller for a server player.
 * getRenderShape chooses between the plain model and the block-entity renderer by CAMOUFLAGED,
 * while rotate and mirror keep FACING correct when the block is turned or mirrored.
 */
package com.welbelix.sgjourney_mobs.blocks.dungeon;

import com.welbelix.sgjourney_mobs.block_entities.dungeon.DungeonExitControllerBlockEntity;
import com.welbelix.sgjourney_mobs.dungeon.DungeonPartyManager;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The block a party uses to leave a dungeon. Using it opens the exit screen. Using it with a block
 * item as a builder camouflages it as that block (an empty hand while sneaking clears the
 * camouflage); while CAMOUFLAGED the block model is hidden and the block-entity renderer draws the
 * appearance instead.
 */
public class DungeonExitControllerBlock extends BaseEntityBlock {
    public static final MapCodec<DungeonExitControllerBlock> CODEC = simpleCodec(DungeonExitControllerBlock::new);
    /**
     * The same property object as HorizontalDirectionalBlock.FACING, so states can be read with
     * either constant.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty CAMOUFLAGED = BooleanProperty.create("camouflaged");

    public DungeonExitControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both properties need a value here, and both must also be listed in
        // createBlockStateDefinition or setValue fails.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(CAMOUFLAGED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DungeonExitControllerBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // true hides the model and leaves drawing to the block-entity renderer, which shows the
        // appearance; false draws the normal block model.
        return state.getValue(CAMOUFLAGED) ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.MODEL;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placing player: a player looking north places it facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        // Only builders may disguise the controller; anyone else just uses it.
        if (!player.mayBuild() || !(stack.getItem() instanceof BlockItem blockItem)
                || !(level.getBlockEntity(pos) instanceof DungeonExitControllerBlockEntity controller)) {
            // A player who may not build, a non-block item, or a missing or different block entity
            // all fall through, so the click continues as an empty-hand use.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The appearance is set only on the server, and if the block entity rejects it the click
        // falls through as well; the client skips this call and reports success directly.
        if (!level.isClientSide() && !controller.setAppearance(blockItem.getBlock().defaultBlockState())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Unlike the door frame, this does not check that an appearance is set, so a sneaking
        // builder always clears and never opens the exit screen this way.
        if (player.isShiftKeyDown() && player.mayBuild() && level.getBlockEntity(pos) instanceof DungeonExitControllerBlockEntity controller) {
            if (!level.isClientSide()) {
                controller.clearAppearance();
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        // Only the server-side player reaches the party manager; on the client the call just
        // reports success below.
        if (player instanceof ServerPlayer serverPlayer) {
            DungeonPartyManager.openExitController(serverPlayer, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Must contain every property set in the constructor's default state.
        builder.add(FACING, CAMOUFLAGED);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Example: CLOCKWISE_90 turns NORTH into EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as a rotation worked out from the current facing: LEFT_RIGHT gives
        // CLOCKWISE_180 for a north or south facing, flipping NORTH to SOUTH, and NONE for east or
        // west.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
