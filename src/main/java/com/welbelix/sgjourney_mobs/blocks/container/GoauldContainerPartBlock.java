/*
 * Forwards every use and every break of a non-controller cabinet cell to the controller block
 * entity that GoauldContainerMultiblock.findController locates from the cell's position and
 * FACING. Using a cell opens the controller's menu for the player. Breaking or replacing a cell
 * destroys the controller block, so the cabinet drops from there. While the controller reports
 * isDismantling, the cells leave it alone. A cell draws nothing itself and only gives a thin box
 * for hit testing and collision, chosen by the facing's axis and the UPPER flag.
 */
package com.welbelix.sgjourney_mobs.blocks.container;

import com.welbelix.sgjourney_mobs.block_entities.container.GoauldContainerBlockEntity;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cell of the large cabinet's 2x2 other than the controller. It has no model or state of its
 * own and hands use and breaking to the controller found by GoauldContainerMultiblock.
 */
public class GoauldContainerPartBlock extends Block {
    public static final MapCodec<GoauldContainerPartBlock> CODEC = simpleCodec(GoauldContainerPartBlock::new);
    /**
     * findController reads this to work back from the cell to the controller, so rotate and mirror
     * must keep it turning with the rest of the structure.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Only picks the shape in getShape: upper cells get the short lid box instead of the
     * full-height one.
     */
    public static final BooleanProperty UPPER = BooleanProperty.create("upper");

    /**
     * Full height, inset half a pixel on the two faces that run along the cabinet, so each cell's
     * outline is 15 pixels deep.
     */
    private static final VoxelShape LOWER_ALONG_X = Block.box(0.0D, 0.0D, 0.5D, 16.0D, 16.0D, 15.5D);
    private static final VoxelShape LOWER_ALONG_Z = Block.box(0.5D, 0.0D, 0.0D, 15.5D, 16.0D, 16.0D);
    /**
     * The lid rises 0.28 above the lower row.
     */
    private static final VoxelShape UPPER_ALONG_X = Block.box(0.0D, 0.0D, 0.5D, 16.0D, 4.5D, 15.5D);
    private static final VoxelShape UPPER_ALONG_Z = Block.box(0.5D, 0.0D, 0.0D, 15.5D, 4.5D, 16.0D);

    public GoauldContainerPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults only; the facing that findController searches along is whatever the cell's
        // state holds.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(UPPER, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, UPPER);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Null when no controller can be found, such as for a stray cell; PASS then lets the use
        // go on to other handling.
        GoauldContainerBlockEntity container = GoauldContainerMultiblock.findController(level, pos, state.getValue(FACING));
        if (container == null) {
            return InteractionResult.PASS;
        }
        container.openFor(player);
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking a part breaks the controller, which drops the cabinet and its items unless the
        // player is in creative mode.
        if (!level.isClientSide()) {
            GoauldContainerBlockEntity container = GoauldContainerMultiblock.findController(level, pos, state.getValue(FACING));
            // When isDismantling is true the controller is already taking the cabinet down, so a
            // second destroyBlock on it is skipped.
            if (container != null && !container.isDismantling()) {
                level.destroyBlock(container.getBlockPos(), !player.isCreative(), player);
            }
        }
        // The super call still runs, so this cell gets the normal break handling after the
        // controller is gone.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A part replaced by anything other than a cabinet block takes the controller down with
        // drops. After a player break or the controller's own removal nothing is found here.
        if (!level.isClientSide() && !state.is(newState.getBlock())
                && !GoauldContainerMultiblock.isContainerBlock(newState)) {
            GoauldContainerBlockEntity container = GoauldContainerMultiblock.findController(level, pos, state.getValue(FACING));
            // The controller's block must still stand at its position; a block entity found where
            // the block has already changed is left alone.
            if (container != null && !container.isDismantling()
                    && level.getBlockState(container.getBlockPos()).getBlock() instanceof GoauldContainerBlock) {
                // Drops are on and no entity is given, because no player is involved in this path.
                level.destroyBlock(container.getBlockPos(), true);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The controller's renderer draws the whole cabinet.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A cabinet facing along the Z axis lies along X. For example FACING=NORTH with
        // UPPER=false gives LOWER_ALONG_X, spanning x 0 to 16 and z 0.5 to 15.5.
        boolean alongX = state.getValue(FACING).getAxis() == Direction.Axis.Z;
        if (state.getValue(UPPER)) {
            // Upper cells are only 4.5 pixels tall, the lid on top of the lower row.
            return alongX ? UPPER_ALONG_X : UPPER_ALONG_Z;
        }
        return alongX ? LOWER_ALONG_X : LOWER_ALONG_Z;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes a rotation: LEFT_RIGHT on a NORTH cell gives CLOCKWISE_180 and so
        // SOUTH, while on an EAST cell it gives NONE.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
