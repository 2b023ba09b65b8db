/*
 * Pipe block with six boolean state flags, one per side, each telling whether that side connects.
 * refreshConnections recomputes them at placement and on every server-side neighbour change. A
 * side connects when this pipe's block entity mode allows it, the neighbour's chunk is loaded, and
 * the neighbour is either a pipe whose mode toward this one allows it or a block exposing a fluid
 * handler on the touching face. getShape reads the same flags to add one arm per connected side to
 * a central core. The transfer rate is fixed per block instance, and a server-only ticker runs the
 * block entity's serverTick.
 */
package com.welbelix.sgjourney_mobs.blocks.fluid;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.fluid.NaquadahFluidPipeBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * A naquadah fluid pipe. Each side shows an arm while it links to another pipe or to a block with
 * a fluid handler on that face, unless the pipe's own mode for that side is DISCONNECTED.
 */
public class NaquadahFluidPipeBlock extends BaseEntityBlock {
    /**
     * The rate is not among the properties the codec decodes, so a decoded pipe always gets 1000.
     */
    public static final MapCodec<NaquadahFluidPipeBlock> CODEC = simpleCodec(properties -> new NaquadahFluidPipeBlock(properties, 1_000));
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty DOWN = BooleanProperty.create("down");

    /**
     * A 6-by-6-by-6 pixel cube centred in the block, spanning 5 to 11 on each axis.
     */
    private static final VoxelShape CORE = Block.box(5.0D, 5.0D, 5.0D, 11.0D, 11.0D, 11.0D);

    private final int transferRate;

    public NaquadahFluidPipeBlock(BlockBehaviour.Properties properties, int transferRate) {
        super(properties);
        this.transferRate = transferRate;
        // Every arm starts off, so a new state shows only the core until refreshConnections runs.
        BlockState state = stateDefinition.any();
        for (Direction side : Direction.values()) {
            state = state.setValue(property(side), false);
        }
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * Millibuckets per tick; a network moves fluid at the rate of its slowest pipe.
     */
    public int getTransferRate() {
        return transferRate;
    }

    public static BooleanProperty property(Direction side) {
        // Maps each direction to its own property. refreshConnections relies on this being
        // one-to-one, and so does the constructor.
        return switch (side) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case UP -> UP;
            case DOWN -> DOWN;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, UP, DOWN);
    }

    /**
     * The state with each side's arm set from this pipe's mode, the neighbour pipe's mode toward
     * it, or the neighbour's fluid handler on the touching face.
     */
    public BlockState refreshConnections(Level level, BlockPos pos, BlockState state) {
        // At placement the pipe's block entity does not exist yet, so own is null and only the
        // neighbours decide.
        NaquadahFluidPipeBlockEntity own = level.getBlockEntity(pos) instanceof NaquadahFluidPipeBlockEntity pipe ? pipe : null;
        for (Direction side : Direction.values()) {
            state = state.setValue(property(side), connects(level, pos, side, own));
        }
        return state;
    }

    private static boolean connects(Level level, BlockPos pos, Direction side, @Nullable NaquadahFluidPipeBlockEntity own) {
        // A side that this pipe's own mode turns off never connects, whatever lies beyond it.
        if (own != null && !own.getMode(side).isConnected()) {
            return false;
        }
        BlockPos neighbor = pos.relative(side);
        // A neighbour in an unloaded chunk counts as unconnected, so a state refresh never needs
        // that chunk loaded.
        if (!level.hasChunkAt(neighbor)) {
            return false;
        }
        if (level.getBlockState(neighbor).getBlock() instanceof NaquadahFluidPipeBlock) {
            // A neighbouring pipe without its block entity counts as connected. Otherwise its mode
            // on the face toward this pipe decides, so this pipe's EAST side checks the
            // neighbour's WEST mode.
            return !(level.getBlockEntity(neighbor) instanceof NaquadahFluidPipeBlockEntity other)
                    || other.getMode(side.getOpposite()).isConnected();
        }
        // Any other block connects only if it has a fluid handler on the touching face. For side
        // UP, the block above is asked about its DOWN face.
        return level.getCapability(Capabilities.FluidHandler.BLOCK, neighbor, side.getOpposite()) != null;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The same rule set is used at placement and on refresh, starting from the all-off
        // default.
        return refreshConnections(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Only the server rewrites the state, and the client receives it as an ordinary block
        // update.
        if (!level.isClientSide()) {
            BlockState refreshed = refreshConnections(level, pos, state);
            // BlockState instances are shared per combination of values, so this identity test
            // means some flag changed. Without it, a write would happen on every neighbour change.
            if (refreshed != state) {
                // UPDATE_CLIENTS sends the state to clients without notifying neighbours, so a
                // refresh does not set off another round of neighbour updates.
                level.setBlock(pos, refreshed, Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape is rebuilt on every call. Each connected side adds a 6-by-6 arm from the core
        // to that block face; for example, NORTH and UP give the core plus boxes at z 0..5 and y
        // 11..16.
        VoxelShape shape = CORE;
        if (state.getValue(NORTH)) shape = Shapes.or(shape, Block.box(5.0D, 5.0D, 0.0D, 11.0D, 11.0D, 5.0D));
        if (state.getValue(SOUTH)) shape = Shapes.or(shape, Block.box(5.0D, 5.0D, 11.0D, 11.0D, 11.0D, 16.0D));
        if (state.getValue(WEST)) shape = Shapes.or(shape, Block.box(0.0D, 5.0D, 5.0D, 5.0D, 11.0D, 11.0D));
        if (state.getValue(EAST)) shape = Shapes.or(shape, Block.box(11.0D, 5.0D, 5.0D, 16.0D, 11.0D, 11.0D));
        if (state.getValue(DOWN)) shape = Shapes.or(shape, Block.box(5.0D, 0.0D, 5.0D, 11.0D, 5.0D, 11.0D));
        if (state.getValue(UP)) shape = Shapes.or(shape, Block.box(5.0D, 11.0D, 5.0D, 11.0D, 16.0D, 11.0D));
        return shape;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders INVISIBLE by default, so MODEL is needed for the block model to
        // be drawn.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NaquadahFluidPipeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no client ticker. createTickerHelper returns a ticker only when the type is
        // NAQUADAH_FLUID_PIPE, and null otherwise.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.NAQUADAH_FLUID_PIPE.get(), NaquadahFluidPipeBlockEntity::serverTick);
    }
}
