/*
 * Block for the dial-home device, with a horizontal facing, an invisible render shape and a
 * DhdBlockEntity that ticks on the server only. A server-side click first asks the block entity to
 * find its gate, then opens the crystal menu when sneaking or the console menu otherwise. A
 * sneak-click with an item is routed through the same path. The outline is a fixed two-box shape,
 * except for the Puddle Jumper DHD, whose per-facing shapes are built once when the class loads.
 * Replacing the block with a different one drops its hardware contents and unlinks it first.
 */
package com.welbelix.wayfarer;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Dial-Home Device block. Clicking looks up its gate and opens the DHD
 * console; sneak-clicking opens the crystal menu instead.
 */
public final class DhdBlock extends BaseEntityBlock {

    /**
     * The codec rebuilds the block from its properties through the constructor.
     */
    public static final MapCodec<DhdBlock> CODEC = simpleCodec(DhdBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Units are sixteenths of a block. The shape reaches past the cell on every side (-6 to 22)
     * and up to 29, taller than one block.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(-1, 0, -1, 17, 19, 17),
            Block.box(-6, 10, -6, 22, 29, 22));

    public DhdBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DhdBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(
            BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context
    ) {
        // The Puddle Jumper DHD has its own per-facing shape.
        return state.is(Wayfarer.PUDDLE_JUMPER_DHD.get())
                ? jumperShape(state.getValue(FACING)) : SHAPE;
    }

    // Silhouette boxes of the Jumper DHD (block-local, y = 0 floor), rotated
    // per facing and combined once at class load.
    private static final Map<Direction, VoxelShape> JUMPER_SHAPES =
            new EnumMap<>(Direction.class);

    static {
        // Rotates each box about the block centre (8, 8). Angle is 180 minus the facing's yaw:
        // north (180) gives 0, the identity. South (0) gives co = -1, si = 0, so corner (0, 4)
        // becomes (16, 12) and the first box spans x 0..16 and z 3..12.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape result = Shapes.empty();
            // North = identity; other faces rotate horizontally about the block centre.
            double angle = Math.toRadians(180.0F - facing.toYRot());
            // Rounding makes the quarter-turn factors exactly -1, 0 or 1, so the boxes keep exact
            // edges.
            double co = Math.round(Math.cos(angle)); // -1/0/1 exactly
            double si = Math.round(Math.sin(angle));
            for (double[] box : new double[][]{
                    {0, 0, 4, 16, 1.06, 13},
                    {0, 1.05, 3.84, 16, 10.69, 13.12},
                    {-2.6, 9.78, 8.82, 18.6, 12.62, 17.3},
                    {4.5, 9.38, 16.6, 11.5, 10.6, 19},
                    {-2.6, 12.1, 7.1, 18.6, 14.8, 9.13},
                    {-1.76, 14.8, 6.01, 17.76, 17.4, 8.34},
                    {-0.83, 17.4, 5.05, 16.83, 20, 7.24}}) {
                // Seeds of 99 and -99 lie outside any rotated corner, so the first corner sets
                // both bounds.
                double minX = 99;
                double minZ = 99;
                double maxX = -99;
                double maxZ = -99;
                // All four footprint corners are rotated, centred on 8, and their bounding box is
                // taken. Heights pass through unchanged.
                for (double x : new double[]{box[0] - 8, box[3] - 8}) {
                    for (double z : new double[]{box[2] - 8, box[5] - 8}) {
                        double rx = 8 + x * co + z * si;
                        double rz = 8 - x * si + z * co;
                        minX = Math.min(minX, rx);
                        maxX = Math.max(maxX, rx);
                        minZ = Math.min(minZ, rz);
                        maxZ = Math.max(maxZ, rz);
                    }
                }
                result = Shapes.or(result, Block.box(minX, box[1], minZ, maxX, box[4], maxZ));
            }
            JUMPER_SHAPES.put(facing, result);
        }
    }

    private static VoxelShape jumperShape(Direction facing) {
        return JUMPER_SHAPES.get(facing);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit
    ) {
        // Fails on both sides when the player may not build or MountedControlDevices refuses the
        // interaction.
        if (!player.mayBuild() || !MountedControlDevices.mayInteract(level, player, pos)) {
            return InteractionResult.FAIL;
        }
        // On the client nothing opens, and sidedSuccess returns SUCCESS there and CONSUME on the
        // server.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof DhdBlockEntity dhd) {
            // The gate lookup runs before either menu opens.
            dhd.findGate(serverPlayer, false);
            if (player.isShiftKeyDown()) {
                // The extra buffer carries the position; the console menu also writes the style id
                // as one byte after it, so any reader must take them in that order.
                serverPlayer.openMenu(new SimpleMenuProvider(
                        (id, inv, who) -> new DhdCrystalMenu(id, inv, dhd),
                        Component.translatable("screen.sgjourney.dhd")),
                        buf -> buf.writeBlockPos(pos));
                return InteractionResult.CONSUME;
            }
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inv, who) -> new DhdMenu(id, inv, dhd), state.getBlock().getName()),
                    buf -> { buf.writeBlockPos(pos); buf.writeByte(dhd.style().id()); });
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Sneak clicks with an item in hand act like empty-hand clicks. */
    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit
    ) {
        // Item clicks without sneaking fall through to the default handling.
        if (!player.isShiftKeyDown()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        InteractionResult result = useWithoutItem(state, level, pos, player, hit);
        // Only FAIL is kept; any other result is reported as sided success.
        if (result == InteractionResult.FAIL) {
            return ItemInteractionResult.FAIL;
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type
    ) {
        // No ticker on the client, and on the server only for block entities of the DHD_ENTITY
        // type.
        return level.isClientSide ? null : createTickerHelper(
                type, Wayfarer.DHD_ENTITY.get(),
                (lvl, pos, st, dhd) -> DhdBlockEntity.tick(lvl, pos, st, dhd)
        );
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs only on the server when the block really changes. Dropping and unlinking come
        // before super.onRemove, which can remove the block entity.
        if (!oldState.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof DhdBlockEntity dhd) {
            dhd.hardware().dropContents();
            dhd.unlink();
        }
        super.onRemove(oldState, level, pos, newState, moving);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring reuses rotate with the rotation the mirror implies for the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
