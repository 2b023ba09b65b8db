package com.welbelix.sgjourney_mobs.ancientchair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Filler block of the control chair. Its state encodes the cell's offset from the root, with X
 * and Z shifted by 2 into 0..4.
 */
public final class AncientChairPartBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final IntegerProperty X = IntegerProperty.create("x", 0, 4);
    public static final IntegerProperty Y = IntegerProperty.create("y", 0, 2);
    public static final IntegerProperty Z = IntegerProperty.create("z", 0, 4);
    /**
     * Set on every part the structure assembles.
     */
    public static final BooleanProperty LARGE = BooleanProperty.create("large");

    public AncientChairPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(X, 2).setValue(Y, 1).setValue(Z, 2)
            .setValue(LARGE, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, X, Y, Z, LARGE);
    }

    /**
     * Walks back to the root. Example: X = 0, Y = 1 and Z = 3 give a root 2 east, 1 below and 1
     * north of this cell.
     */
    public static BlockPos root(BlockPos pos, BlockState state) {
        return pos.offset(-(state.getValue(X) - 2), -state.getValue(Y), -(state.getValue(Z) - 2));
    }

    /**
     * Requires a loaded root chunk holding a chair with the same facing. A part whose offset is
     * zero is never valid.
     */
    static boolean valid(Level level, BlockPos pos, BlockState state) {
        BlockPos rootPos = root(pos, state);
        return !rootPos.equals(pos)
            && level.hasChunkAt(rootPos)
            && level.getBlockState(rootPos).is(AncientChairRegistration.CHAIR.get())
            && level.getBlockState(rootPos).getValue(AncientChairBlock.FACING) == state.getValue(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return AncientChairStructure.shape(
            state.getValue(X) - 2,
            state.getValue(Y),
            state.getValue(Z) - 2,
            state.getValue(FACING)
        );
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Parts without a valid root do nothing and return PASS.
        return valid(level, pos, state) ? AncientChairBlock.sit(level, root(pos, state), player) : InteractionResult.PASS;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking a part breaks the root, with drops unless in creative mode. Parts have no loot
        // table, so the drop comes from the root.
        if (!level.isClientSide && valid(level, pos, state)) level.destroyBlock(root(pos, state), !player.isCreative() && player.hasCorrectToolForDrops(level.getBlockState(root(pos, state))));
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Covers removal by other means. After playerWillDestroy the root is already gone, valid
        // is false and nothing drops twice.
        if (!state.is(next.getBlock()) && !level.isClientSide && valid(level, pos, state))
            level.destroyBlock(root(pos, state), true);
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        // Checks one tick after placement so parts without a root get cleared.
        if (!level.isClientSide) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // An unloaded root chunk retries in 100 ticks instead of removing the part.
        if (!level.hasChunkAt(root(pos, state))) {
            level.scheduleTick(pos, this, 100);
            return;
        }
        if (!valid(level, pos, state)) level.removeBlock(pos, false);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // FACING stays fixed, like the root's, so the cells keep matching the chair.
        return state;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }
}
