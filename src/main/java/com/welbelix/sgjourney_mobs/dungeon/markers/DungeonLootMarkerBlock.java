/*
 * Loot marker variant that carries a horizontal facing, so a loot marker can record which way its
 * container should face. The facing is set from the placing player and follows structure rotation
 * and mirroring.
 */
package com.welbelix.sgjourney_mobs.dungeon.markers;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public final class DungeonLootMarkerBlock extends DungeonMarkerBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public DungeonLootMarkerBlock(DungeonMarkerCategory category, int markerIndex) {
        super(category, markerIndex);
        // FACING is added to the state definition by createBlockStateDefinition during the
        // superclass constructor, so it can be set on the default state here.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the player who placed it, e.g. a player looking north places a marker
        // facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that the mirror applies to the current facing,
        // reusing rotate.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
