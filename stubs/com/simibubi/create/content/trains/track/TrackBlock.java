// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.track;

import com.mojang.datafixers.util.Pair;
import com.simibubi.create.Create;
import com.simibubi.create.api.contraption.train.PortalTrackProvider;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

/**
 * A one-block straight rail: an edge of the track graph between its two ends. A portal rail is bound to
 * another portal rail, and the graph joins their portal ends with a portal edge.
 */
public class TrackBlock extends Block implements EntityBlock, ITrackBlock {
    public static final EnumProperty<TrackShape> SHAPE = EnumProperty.create("shape", TrackShape.class);
    public static final BooleanProperty HAS_BE = BooleanProperty.create("turn");

    public TrackBlock(Properties properties) {
        super(properties);
        // Unlike Create's track block, this stub registers no waterlogged property, so its default
        // state holds only the shape and the block-entity flag.
        registerDefaultState(defaultBlockState().setValue(SHAPE, TrackShape.ZO).setValue(HAS_BE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SHAPE, HAS_BE);
    }

    /** The end of the rail on one side, where a graph node sits. */
    public static TrackNodeLocation end(Level level, BlockPos pos, Direction side) {
        return new TrackNodeLocation(level.dimension(), Vec3.atBottomCenterOf(pos).add(side.getStepX() * 0.5, 0, side.getStepZ() * 0.5));
    }

    private static Direction side(Direction.Axis axis, Direction.AxisDirection sign) {
        boolean positive = sign == Direction.AxisDirection.POSITIVE;
        return axis == Direction.Axis.X ? positive ? Direction.EAST : Direction.WEST : positive ? Direction.SOUTH : Direction.NORTH;
    }

    private static Direction positive(BlockState state) {
        return side(state.getValue(SHAPE).getAxis(), Direction.AxisDirection.POSITIVE);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        if (level.isClientSide) return;
        Direction side = positive(state);
        // This stub joins the rail's two ends in the graph directly when the block is placed.
        Create.RAILWAYS.graph().connect(end(level, pos, side.getOpposite()), end(level, pos, side), false);
        if (!state.getValue(SHAPE).isPortal()) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        if (!level.isClientSide && (!next.is(this) || next.getValue(SHAPE) != state.getValue(SHAPE))) {
            Direction side = positive(state);
            Create.RAILWAYS.graph().disconnect(end(level, pos, side.getOpposite()), end(level, pos, side));
            if (level.getBlockEntity(pos) instanceof TrackBlockEntity track && state.getValue(SHAPE).isPortal()) {
                if (next.is(this)) track.unbind(); else track.remove();
            }
        }
        super.onRemove(state, level, pos, next, moved);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        connectToPortal(level, pos, state);
    }

    /** A straight rail whose end touches a block with a portal provider is bound to the exit that provider finds. */
    protected void connectToPortal(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.getValue(SHAPE).isPortal()) return;
        for (Direction.AxisDirection sign : Direction.AxisDirection.values()) {
            Direction side = side(state.getValue(SHAPE).getAxis(), sign);
            PortalTrackProvider provider = PortalTrackProvider.REGISTRY.get(level.getBlockState(pos.relative(side)).getBlock());
            PortalTrackProvider.Exit exit = provider == null ? null : provider.findExit(level, new BlockFace(pos, side));
            if (exit == null) continue;
            BlockPos other = exit.face().getPos();
            BlockState there = exit.level().getBlockState(other);
            if (!there.is(this)) there = defaultBlockState();
            exit.level().setBlock(other, there.setValue(SHAPE, TrackShape.asPortal(exit.face().getFace())).setValue(HAS_BE, true), UPDATE_ALL);
            level.setBlock(pos, state.setValue(SHAPE, TrackShape.asPortal(side)).setValue(HAS_BE, true), UPDATE_ALL);
            ((TrackBlockEntity) level.getBlockEntity(pos)).bind(exit.level().dimension(), other);
            ((TrackBlockEntity) exit.level().getBlockEntity(other)).bind(level.dimension(), pos);
            return;
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // This stub returns the state unchanged, whatever the neighbour does; Create's track
        // reacts here to water and, for a portal rail, to the portal beside it.
        return state;
    }

    @Override
    public Pair<Vec3, Direction.AxisDirection> getNearestTrackAxis(BlockGetter level, BlockPos pos, BlockState state, Vec3 lookVec) {
        Direction side = positive(state);
        Vec3 axis = new Vec3(side.getStepX(), side.getStepY(), side.getStepZ());
        return Pair.of(axis, axis.dot(lookVec) >= 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(HAS_BE) ? new TrackBlockEntity(pos, state) : null;
    }
}
