/*
 * A horizontally facing block that makes up the non-controller cells of a multi-block security
 * door and passes its events to the door's controller block entity, which it finds with
 * GoauldDoorMultiblock.findController from its own position and FACING. Using a part hands the use
 * to the controller, and breaking a part by hand drops the door item once and then removes the
 * controller without drops. When a part is replaced, onRemove first restores it if the new state
 * holds a fluid, unless it is a panel the door is releasing. Otherwise destroyOrphanedDoor removes
 * the controller, with drops, when the part became a non-door block. The controller's
 * isDismantling and isReleasingPanels flags stop these paths from tearing the door down while the
 * door is clearing its own cells.
 */
package com.welbelix.sgjourney_mobs.blocks.door;

import com.welbelix.sgjourney_mobs.block_entities.door.GoauldSecurityDoorBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;

public class GoauldDoorPartBlock extends Block {
    public static final MapCodec<GoauldDoorPartBlock> CODEC = simpleCodec(GoauldDoorPartBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public GoauldDoorPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the default; getStateForPlacement sets the real facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer: a player looking north gives a part facing south, and this
        // facing is what the part later passes to findController.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Turns the stored facing with the rotation, so a rotated structure still resolves its
        // controller in the right direction.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is expressed as the rotation it amounts to for the current facing, then
        // applied through rotate.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected boolean canBeReplaced(BlockState state, Fluid fluid) {
        // Structure parts are never replaced by fluids.
        return false;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        // Null means no controller was found from this part's position and facing.
        GoauldSecurityDoorBlockEntity door = GoauldDoorMultiblock.findController(
                level,
                pos,
                state.getValue(FACING)
        );
        if (door != null) {
            door.handlePlayerUse(player);
            // Success on the client and consume on the server, so the use is not passed on to
            // other handlers.
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        return InteractionResult.PASS;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Drops and block removal are done only on the server.
        if (!level.isClientSide()) {
            GoauldSecurityDoorBlockEntity door = GoauldDoorMultiblock.findController(
                    level,
                    pos,
                    state.getValue(FACING)
            );
            // While the controller reports it is dismantling, breaking a part drops no door item
            // and leaves the controller in place.
            if (door != null && !door.isDismantling()) {
                BlockState controllerState = level.getBlockState(door.getBlockPos());
                // The drop only happens when the controller position really holds a security door
                // block; the controller is destroyed either way.
                if (controllerState.getBlock() instanceof GoauldSecurityDoorBlock controllerBlock) {
                    controllerBlock.dropDoorItemForPlayer(level, door.getBlockPos(), player);
                }
                // The door item was dropped above, so the controller is destroyed without drops.
                level.destroyBlock(door.getBlockPos(), false, player);
            }
        }
        // The normal break handling for this part still runs after the door has been handled.
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Destroys the controller when a part is replaced by a non-door block, unless the door
     * is dismantling or releasing its panels.
     */
    protected void destroyOrphanedDoor(BlockState oldState, Level level, BlockPos pos, BlockState newState) {
        if (level.isClientSide()) {
            return;
        }

        // A state change within the same block, such as a facing update, is not a removal, and a
        // door block taking the cell keeps the structure; both leave the controller alone.
        boolean changedToAnotherBlock = !oldState.is(newState.getBlock());
        if (!changedToAnotherBlock || GoauldDoorMultiblock.isDoorBlock(newState)) {
            return;
        }

        GoauldSecurityDoorBlockEntity door = GoauldDoorMultiblock.findController(
                level,
                pos,
                oldState.getValue(FACING)
        );
        // Drops are on here, unlike the player path, because no door item has been dropped yet.
        if (door != null && !door.isDismantling() && !door.isReleasingPanels()) {
            level.destroyBlock(door.getBlockPos(), true);
        }
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A part replaced by a fluid-carrying state is restored, except for a panel that its
        // door is currently releasing.
        if (!level.isClientSide()
                && !oldState.is(newState.getBlock())
                && !newState.getFluidState().isEmpty()
        ) {
            GoauldSecurityDoorBlockEntity door = GoauldDoorMultiblock.findController(
                    level,
                    pos,
                    oldState.getValue(FACING)
            );
            // Only a panel block can be let go this way, and only while its controller is
            // releasing panels; every other part is put back.
            boolean intentionalOpenPanelRelease = oldState.getBlock() instanceof GoauldDoorPanelBlock
                    && door != null
                    && door.isReleasingPanels();
            if (!intentionalOpenPanelRelease) {
                // Returning here skips destroyOrphanedDoor and super.onRemove, so the door
                // survives the fluid.
                level.setBlock(pos, oldState, Block.UPDATE_ALL);
                return;
            }
        }

        // The orphan check runs before the base removal handling.
        destroyOrphanedDoor(oldState, level, pos, newState);
        super.onRemove(oldState, level, pos, newState, movedByPiston);
    }
}
