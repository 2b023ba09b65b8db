package com.welbelix.sgjourney_mobs.blocks.container;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.container.GoauldContainerBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Goa'uld storage cabinet. A SINGLE cabinet fills one block. A LEFT cabinet is the two-block
 * model, either over a 2x2 of part blocks when a player places it with room to spare, or paired
 * with a RIGHT cabinet one block to its clockwise side, whose 27 slots it shares.
 */
public class GoauldContainerBlock extends BaseEntityBlock {
    public static final MapCodec<GoauldContainerBlock> CODEC = simpleCodec(GoauldContainerBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = EnumProperty.create("type", ChestType.class);

    /**
     * The half-scale single model: full width, 0.64 high and half a block deep.
     */
    private static final VoxelShape SINGLE_ALONG_X = Block.box(0.0D, 0.0D, 4.0D, 16.0D, 10.5D, 12.0D);
    private static final VoxelShape SINGLE_ALONG_Z = Block.box(4.0D, 0.0D, 0.0D, 12.0D, 10.5D, 16.0D);
    /**
     * One cell of the full-scale model, which reaches 0.47 either side of the block centre.
     */
    private static final VoxelShape LARGE_ALONG_X = Block.box(0.0D, 0.0D, 0.5D, 16.0D, 16.0D, 15.5D);
    private static final VoxelShape LARGE_ALONG_Z = Block.box(0.5D, 0.0D, 0.0D, 15.5D, 16.0D, 16.0D);

    public GoauldContainerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * The other half of a LEFT/RIGHT pair: the cabinet one block clockwise of a LEFT half, or
     * counterclockwise of a RIGHT half, with the same facing and the opposite type. Null for a
     * single cabinet, for a LEFT cabinet over part blocks, and for an unpaired half.
     */
    @Nullable
    public static GoauldContainerBlockEntity partner(Level level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof GoauldContainerBlock) || state.getValue(TYPE) == ChestType.SINGLE) {
            return null;
        }
        BlockPos otherPos = pos.relative(partnerDirection(state));
        BlockState other = level.getBlockState(otherPos);
        if (!isPartnerState(state, other)) {
            return null;
        }
        return level.getBlockEntity(otherPos) instanceof GoauldContainerBlockEntity container ? container : null;
    }

    private static Direction partnerDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    private static boolean isPartnerState(BlockState state, BlockState other) {
        return other.getBlock() instanceof GoauldContainerBlock
                && other.getValue(FACING) == state.getValue(FACING)
                && other.getValue(TYPE) == state.getValue(TYPE).getOpposite();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TYPE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The cabinet faces the player. With room for the 2x2 it becomes the large cabinet;
        // otherwise it stays a single block.
        Direction facing = context.getHorizontalDirection().getOpposite();
        ChestType type = GoauldContainerMultiblock.canBuild(context.getLevel(), context.getClickedPos(), facing)
                ? ChestType.LEFT
                : ChestType.SINGLE;
        return defaultBlockState().setValue(FACING, facing).setValue(TYPE, type);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide() && state.getValue(TYPE) == ChestType.LEFT) {
            GoauldContainerMultiblock.build(level, pos, state.getValue(FACING));
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        // A half whose other half is gone falls back to a single cabinet, as a chest does. A LEFT
        // cabinet over part blocks keeps its type while its right-hand part stands.
        ChestType type = state.getValue(TYPE);
        if (type == ChestType.SINGLE || direction != partnerDirection(state)) {
            return state;
        }
        boolean ownPart = type == ChestType.LEFT
                && neighborState.getBlock() instanceof GoauldContainerPartBlock
                && neighborState.getValue(GoauldContainerPartBlock.FACING) == state.getValue(FACING);
        if (ownPart || isPartnerState(state, neighborState)) {
            return state;
        }
        return state.setValue(TYPE, ChestType.SINGLE);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.getBlockEntity(pos) instanceof GoauldContainerBlockEntity container) {
            container.openFor(player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        // Event 1 carries the viewer count for the lid animation.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity != null && blockEntity.triggerEvent(id, param);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof GoauldContainerBlockEntity container ? container.redstoneSignal() : 0;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof GoauldContainerBlockEntity container) {
                // Only this half's own slots drop; a paired half keeps its items.
                Containers.dropContents(level, pos, container);
                container.removeStructure();
                level.updateNeighbourForOutputSignal(pos, this);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block entity renderer draws the cabinet and its lid.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean alongX = state.getValue(FACING).getAxis() == Direction.Axis.Z;
        if (state.getValue(TYPE) == ChestType.SINGLE) {
            return alongX ? SINGLE_ALONG_X : SINGLE_ALONG_Z;
        }
        return alongX ? LARGE_ALONG_X : LARGE_ALONG_Z;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState rotated = rotate(state, mirror.getRotation(state.getValue(FACING)));
        return mirror == Mirror.NONE ? rotated : rotated.setValue(TYPE, rotated.getValue(TYPE).getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldContainerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the lid animation ticks, on the client.
        return level.isClientSide()
                ? createTickerHelper(type, ModBlockEntities.GOAULD_CONTAINER.get(), GoauldContainerBlockEntity::clientTick)
                : null;
    }
}
