/*
 * Invisible middle or head cell of the sarcophagus: SECTION says which, and FACING matches the
 * controller. Each handler finds the controller's block entity with
 * GoauldSarcophagusMultiblock.findController, using this cell and its facing. It then either
 * forwards the use to interact or breaks the controller. Both break paths leave the controller
 * alone while it reports isDismantling.
 */
package com.welbelix.sgjourney_mobs.blocks.sarcophagus;

import com.welbelix.sgjourney_mobs.block_entities.sarcophagus.GoauldSarcophagusBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Middle or head cell of the sarcophagus. It hands use and breaking to the controller, and its
 * OPEN follows the controller's.
 */
public class GoauldSarcophagusPartBlock extends Block {
    public static final MapCodec<GoauldSarcophagusPartBlock> CODEC = simpleCodec(GoauldSarcophagusPartBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<GoauldSarcophagusSection> SECTION =
            EnumProperty.create("section", GoauldSarcophagusSection.class);
    /**
     * The controller's own property instance, so one OPEN value can be copied between controller
     * and part states.
     */
    public static final BooleanProperty OPEN = GoauldSarcophagusBlock.OPEN;

    public GoauldSarcophagusPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults only, for a state that is built without explicit values.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SECTION, GoauldSarcophagusSection.MIDDLE)
                .setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SECTION, OPEN);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        GoauldSarcophagusBlockEntity sarcophagus = GoauldSarcophagusMultiblock.findController(level, pos, state.getValue(FACING));
        // No controller was found for this cell, so the use passes to the game.
        if (sarcophagus == null) {
            return InteractionResult.PASS;
        }
        sarcophagus.interact(player);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking a part breaks the controller, which drops the sarcophagus unless the player is
        // in creative mode.
        if (!level.isClientSide()) {
            GoauldSarcophagusBlockEntity sarcophagus = GoauldSarcophagusMultiblock.findController(level, pos, state.getValue(FACING));
            // Drops follow the same rule as breaking the controller directly: a survival player
            // holding the right tool for the controller's state.
            if (sarcophagus != null && !sarcophagus.isDismantling()) {
                // destroyBlock runs the controller's onRemove, which calls removeStructure on its
                // block entity.
                level.destroyBlock(sarcophagus.getBlockPos(), !player.isCreative() && player.hasCorrectToolForDrops(sarcophagus.getBlockState()), player);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A part replaced by a non-sarcophagus block takes the controller down with drops. While
        // the controller dismantles, or once it is gone, nothing happens here.
        if (!level.isClientSide() && !state.is(newState.getBlock())
                && !GoauldSarcophagusMultiblock.isSarcophagusBlock(newState)) {
            GoauldSarcophagusBlockEntity sarcophagus = GoauldSarcophagusMultiblock.findController(level, pos, state.getValue(FACING));
            if (sarcophagus != null && !sarcophagus.isDismantling()
                    && level.getBlockState(sarcophagus.getBlockPos()).getBlock() instanceof GoauldSarcophagusBlock) {
                level.destroyBlock(sarcophagus.getBlockPos(), true);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The controller's renderer draws the whole sarcophagus.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Same shape as the controller, so the three cells form one continuous body for both
        // outline and collision.
        return GoauldSarcophagusBlock.BODY;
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
