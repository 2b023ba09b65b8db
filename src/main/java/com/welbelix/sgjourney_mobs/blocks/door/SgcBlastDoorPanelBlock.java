/*
 * An invisible block that cannot be replaced, filling the cells a blast door panel covers and
 * giving them a collision shape half a block thick. Each state records the travel direction, the
 * axis of the door plane and the depth from the housing. cell builds the exact state expected for
 * a given housing, direction and depth, and belongsTo tests ownership by equality with it.
 */
package com.welbelix.sgjourney_mobs.blocks.door;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SgcBlastDoorPanelBlock extends Block {
    private static final MapCodec<SgcBlastDoorPanelBlock> CODEC = simpleCodec(SgcBlastDoorPanelBlock::new);
    private static final DirectionProperty TRAVEL = BlockStateProperties.FACING;
    /**
     * True when the housing faces along the Z axis, meaning the door plane runs along X.
     */
    private static final BooleanProperty AXIS_X = BooleanProperty.create("axis_x");
    private static final IntegerProperty DEPTH = IntegerProperty.create("depth", 1, 19);

    /**
     * Eight pixels thick and centred: ALONG_X spans the full X width at z 4 to 12, and ALONG_Z the
     * full Z length at x 4 to 12.
     */
    private static final VoxelShape ALONG_X = Block.box(0.0D, 0.0D, 4.0D, 16.0D, 16.0D, 12.0D);
    private static final VoxelShape ALONG_Z = Block.box(4.0D, 0.0D, 0.0D, 12.0D, 16.0D, 16.0D);

    public SgcBlastDoorPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * A housing facing north or south gives AXIS_X true, and setValue rejects any depth outside 1
     * to 19.
     */
    public static BlockState cell(BlockState housing, Direction direction, int depth) {
        return ModBlocks.SGC_BLAST_DOOR_PANEL.get()
                .defaultBlockState()
                .setValue(TRAVEL, direction)
                .setValue(AXIS_X, housing.getValue(GoauldDoorPartBlock.FACING).getAxis() == Direction.Axis.Z)
                .setValue(DEPTH, depth);
    }

    /**
     * Every property must match, so a cell from a door with another facing, direction or depth
     * does not count.
     */
    public static boolean belongsTo(BlockState state, BlockState housing, Direction direction, int depth) {
        return state.equals(cell(housing, direction, depth));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TRAVEL, AXIS_X, DEPTH);
    }

    @Override
    protected boolean canBeReplaced(BlockState state, Fluid fluid) {
        // Fluids can never wash panel cells away.
        return false;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(AXIS_X) ? ALONG_X : ALONG_Z;
    }
}
