package com.welbelix.sgjourney_mobs.blocks.door;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Doorway cell of a closed door. The door removes panels when it opens and puts them back when it
 * closes; the door renderer draws the leaves, so the panel itself has no model.
 */
public class GoauldDoorPanelBlock extends GoauldDoorPartBlock {
    public static final MapCodec<GoauldDoorPanelBlock> CODEC = simpleCodec(GoauldDoorPanelBlock::new);

    /**
     * The middle half block of depth, the same band the door checks for entities in its opening.
     */
    private static final VoxelShape ALONG_X = Block.box(0.0D, 0.0D, 4.0D, 16.0D, 16.0D, 12.0D);
    private static final VoxelShape ALONG_Z = Block.box(4.0D, 0.0D, 0.0D, 12.0D, 16.0D, 16.0D);

    public GoauldDoorPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A door facing along Z spans X, and the reverse.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? ALONG_X : ALONG_Z;
    }
}
