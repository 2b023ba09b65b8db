package com.welbelix.sgjourney_mobs.blocks.door;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.door.GoauldSecurityDoorBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Controller of a security door. It sits in a cell of the doorway, builds the frame and panels
 * around itself when placed, and hands use and removal to its block entity.
 */
public class GoauldSecurityDoorBlock extends BaseEntityBlock {
    public static final MapCodec<GoauldSecurityDoorBlock> CODEC = simpleCodec(GoauldSecurityDoorBlock::new);
    /**
     * The same property object as GoauldDoorPartBlock.FACING, so frame, panel and controller
     * states share one facing.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * The controller cell is a door panel: the middle half block of depth, like the panels.
     */
    private static final VoxelShape ALONG_X = Block.box(0.0D, 0.0D, 4.0D, 16.0D, 16.0D, 12.0D);
    private static final VoxelShape ALONG_Z = Block.box(4.0D, 0.0D, 0.0D, 12.0D, 16.0D, 16.0D);

    private final GoauldDoorSize doorSize;

    /**
     * The plain constructor makes the large 5x5 door.
     */
    public GoauldSecurityDoorBlock(BlockBehaviour.Properties properties) {
        this(properties, GoauldDoorSize.LARGE_5X5);
    }

    public GoauldSecurityDoorBlock(BlockBehaviour.Properties properties, GoauldDoorSize doorSize) {
        super(properties);
        this.doorSize = doorSize;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public GoauldDoorSize getDoorSize() {
        return doorSize;
    }

    /**
     * Tells the placing player, from the server side only, that the structure does not fit.
     */
    public static void showPlacementWarning(BlockPlaceContext context, GoauldDoorSize size) {
        Player player = context.getPlayer();
        if (player == null || context.getLevel().isClientSide()) {
            return;
        }
        player.displayClientMessage(Component.translatable(
                "message.sgjourney_mobs.goauld_door.no_room",
                size.maxHorizontal() - size.minHorizontal() + 1,
                size.maxVertical() - size.minVertical() + 1
        ), true);
    }

    /**
     * Drops this door's item for a player who broke one of its parts. Creative players get
     * nothing, as with any broken block.
     */
    public void dropDoorItemForPlayer(Level level, BlockPos pos, Player player) {
        if (level.isClientSide() || player.isCreative()) {
            return;
        }
        Block.popResource(level, pos, new ItemStack(this));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces the player, the rule GoauldSecurityDoorItem also uses. Placement without
        // that item, such as the forcefield's plain block item, is checked here.
        Direction facing = context.getHorizontalDirection().getOpposite();
        if (!GoauldDoorMultiblock.canBuild(context.getLevel(), context.getClickedPos(), facing, doorSize)) {
            showPlacementWarning(context, doorSize);
            return null;
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide()) {
            GoauldDoorMultiblock.build(level, pos, state.getValue(FACING), doorSize);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        // A builder holding a block item dresses the door's sides as that block. Anything else,
        // or a block that is not a valid appearance, falls through to normal use.
        if (!player.mayBuild() || !(stack.getItem() instanceof BlockItem blockItem)
                || !(level.getBlockEntity(pos) instanceof GoauldSecurityDoorBlockEntity door)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide() && !door.setSideAppearance(blockItem.getBlock().defaultBlockState())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof GoauldSecurityDoorBlockEntity door)) {
            return InteractionResult.PASS;
        }
        // Sneaking with an empty hand clears the side appearance first. With none set, the use
        // goes on to the door, where a creative sneak cycles the mode.
        if (player.isShiftKeyDown() && player.mayBuild() && door.getSideAppearance() != null) {
            if (!level.isClientSide()) {
                door.clearSideAppearance();
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        door.handlePlayerUse(player);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a change to another block takes the structure down; facing or other state changes
        // keep it.
        if (!level.isClientSide() && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof GoauldSecurityDoorBlockEntity door) {
            door.removeStructure();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected boolean canBeReplaced(BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block entity renderer draws the door leaves.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? ALONG_X : ALONG_Z;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The controller lies in the doorway, so an open door lets entities through its cell too.
        if (level.getBlockEntity(pos) instanceof GoauldSecurityDoorBlockEntity door && door.isPassable()) {
            return Shapes.empty();
        }
        return getShape(state, level, pos, context);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldSecurityDoorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide()) {
            return createTickerHelper(type, ModBlockEntities.GOAULD_SECURITY_DOOR.get(), GoauldSecurityDoorBlockEntity::clientTick);
        }
        return createTickerHelper(type, ModBlockEntities.GOAULD_SECURITY_DOOR.get(), GoauldSecurityDoorBlockEntity::serverTick);
    }
}
