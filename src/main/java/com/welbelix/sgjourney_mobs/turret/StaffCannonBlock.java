/*
 * Turns one placed block into an 18-cell cannon, three by three blocks across and two layers high,
 * where each cell's PART value records its offset from the bottom-centre controller cell.
 * Placement first checks that every cell is free. setPlacedBy then fills the other 17 cells and
 * gives the controller's block entity its owner and yaw. Clicks on any cell are routed to the
 * controller entity through root(), and breaking any cell tears down the rest. Cells whose
 * controller is gone remove themselves on a scheduled tick, and the browning flag swaps the entity
 * type and shape tables.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.welbelix.sgjourney_mobs.compat.train.MountedControlDevices;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StaffCannonBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Index of this cell within the structure, 0 to 17 for the 18 cells; root() shows how the
     * index maps to an offset.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 17);

    /**
     * Bottom layer, centre column: 0 * 9 + 1 * 3 + 1 = 4; this is the only cell that gets a block
     * entity and a ticker.
     */
    public static final int ROOT = 4;
    /**
     * Decoding goes through the one-argument constructor, so a decoded block always has browning
     * false.
     */
    public static final MapCodec<StaffCannonBlock> CODEC = simpleCodec(StaffCannonBlock::new);
    /**
     * Set at construction; when true it picks the M2Browning entity type, the M2Browning collision
     * table and a full-height upper-layer outline.
     */
    private final boolean browning;

    boolean browning() {
        return browning;
    }

    public StaffCannonBlock(final BlockBehaviour.Properties properties) {
        this(properties, false);
    }

    public StaffCannonBlock(final BlockBehaviour.Properties properties, final boolean browning) {
        super(properties);
        this.browning = browning;
        // The default state is the controller cell facing south, so a state that never had PART
        // set acts as the root.
        this.registerDefaultState(defaultBlockState().setValue(PART, ROOT).setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, FACING);
    }

    // PART encodes the offset in the 3x2x3 structure as y * 9 + (z + 1) * 3 + (x + 1)
    public static BlockPos root(final BlockPos pos, final BlockState state) {
        // Inverts the encoding. For part 14, x = 14 % 3 - 1 = 1, z = (14 / 3) % 3 - 1 = 0 and y =
        // 14 / 9 = 1, so the root is pos offset by (-1, -1, 0).
        int part = state.getValue(PART);
        return pos.offset(1 - part % 3, -(part / 9), 1 - (part / 3) % 3);
    }

    public static boolean controller(final BlockState state) {
        return state.getValue(PART) == ROOT;
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Only the controller cell gets an entity; the other 17 cells return null, so callers must
        // find it through root().
        return controller(state) ? new StaffCannonEntity(
            browning ? M2BrowningRegistration.DEVICE : StaffCannonRegistration.DEVICE,
            pos, state
        ) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state, final BlockEntityType<T> type) {
        // Ticks only on the server, only for the controller, and only when the requested type
        // matches the one newBlockEntity creates for this variant.
        return !level.isClientSide() && controller(state) && type == (browning ? M2BrowningRegistration.DEVICE : StaffCannonRegistration.DEVICE)
            ? ((world, pos, blockState, be) -> ((StaffCannonEntity) be).serverTick())
            : null;
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        var pos = context.getClickedPos();
        // Checks the whole 3x3x2 footprint around and above the clicked cell. Any cell at or above
        // build height, outside the world border or not replaceable returns null, which cancels
        // placement.
        for (int y = 0; y < 2; y++) {
            for (int z = -1; z <= 1; z++) {
                for (int x = -1; x <= 1; x++) {
                    var offset = pos.offset(x, y, z);
                    if (offset.getY() < context.getLevel().getMaxBuildHeight()
                        && context.getLevel().getWorldBorder().isWithinBounds(offset)
                        && context.getLevel().getBlockState(offset).canBeReplaced()) {
                    } else {
                        return null;
                    }
                }
            }
        }
        // Opposite of the placer's horizontal look direction, so the cannon faces the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
                            @Nullable final LivingEntity placer, final ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide()) {
            return;
        }
        for (int y = 0; y < 2; y++) {
            for (int z = -1; z <= 1; z++) {
                for (int x = -1; x <= 1; x++) {
                    // Same encoding that root() inverts; the clicked position is the root and
                    // already holds the placed state, so it is skipped.
                    int part = y * 9 + (z + 1) * 3 + x + 1;
                    if (part != ROOT) {
                        var offset = pos.offset(x, y, z);
                        // UPDATE_CLIENTS sends the new state to clients without notifying
                        // neighbours, and every cell keeps the placed FACING.
                        level.setBlock(offset, state.setValue(PART, part), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }

        if (level.getBlockEntity(pos) instanceof StaffCannonEntity staffCannon) {
            if (placer != null) {
                staffCannon.owner = placer.getUUID();
            }
            // The initial yaw follows FACING; for example, SOUTH gives 0 degrees. A null placer
            // leaves owner as it was.
            staffCannon.yaw = state.getValue(FACING).toYRot();
            staffCannon.changed();
        }
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        // Nothing is drawn through the block model.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level,
                                  final BlockPos pos, final CollisionContext context) {
        var part = state.getValue(PART);
        // Bottom-layer cells (parts 0 to 8) outline as full cubes; top-layer cells are half
        // height, or full height for the browning variant.
        var y = part / 9;
        if (y == 0) {
            return Shapes.block();
        }
        return Block.box(0, 0, 0, 16, browning ? 16 : 8, 16);
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level,
                                           final BlockPos pos, final CollisionContext context) {
        // Collision comes from tables keyed by facing and cell, so it can differ from the outline
        // in getShape.
        return browning
            ? M2BrowningShapes.get(state.getValue(FACING), state.getValue(PART))
            : StaffCannonShapes.get(state.getValue(FACING), state.getValue(PART));
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level,
                                               final BlockPos pos, final Player player, final BlockHitResult hit) {
        // Passes the main-hand stack so the entity gets the same kind of arguments as it does from
        // useItemOn.
        return interact(state, level, pos, player, player.getMainHandItem());
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state,
                                              final Level level, final BlockPos pos, final Player player,
                                              final InteractionHand hand, final BlockHitResult hit) {
        // Skipping the off-hand call keeps one click from reaching the entity twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        interact(state, level, pos, player, stack);
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    private InteractionResult interact(final BlockState state, final Level level,
                                       final BlockPos pos, final Player player, final ItemStack stack) {
        // Any cell forwards to the controller's entity, found through root(); the client side only
        // reports success.
        if (!level.isClientSide() && level.getBlockEntity(root(pos, state)) instanceof StaffCannonEntity staffCannon) {
            staffCannon.interact(player, stack);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public BlockState playerWillDestroy(final Level level, final BlockPos pos,
                                        final BlockState state, final Player player) {
        if (!level.isClientSide()) {
            var root = root(pos, state);
            // Breaking a non-controller cell also breaks the root, dropping its items unless the
            // player is in creative. When the root itself is broken, root equals pos and the
            // normal break handles it.
            if (!controller(state)) {
                level.destroyBlock(root, !player.isCreative());
            }

            for (int y = 0; y < 2; y++) {
                for (int z = -1; z <= 1; z++) {
                    for (int x = -1; x <= 1; x++) {
                        var offset = root.offset(x, y, z);
                        // Skips the cell being broken, which the normal break removes, and leaves
                        // other blocks in the footprint untouched.
                        if (!offset.equals(pos) && level.getBlockState(offset).is(this)) {
                            level.removeBlock(offset, false);
                        }
                    }
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos,
                            final BlockState newState, final boolean isMoving) {
        // The crew drops only on a real block change rather than a state change, only on the
        // server, and not while MountedControlDevices reports this position as assembling.
        if (!state.is(newState.getBlock()) && !level.isClientSide() && !MountedControlDevices.assembling(pos)
            && level.getBlockEntity(pos) instanceof ControlledCannon cannon) {
            cannon.crew().drop();
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    protected void onPlace(final BlockState state, final Level level,
                           final BlockPos pos, final BlockState oldState, final boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        if (!level.isClientSide()) {
            // Every cell, the root included, checks its root 40 ticks after being placed.
            level.scheduleTick(pos, this, 40);
        }
    }

    @Override
    protected void tick(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
        var root = root(pos, state);
        // A cell whose root position no longer holds this block removes itself. If the root's
        // chunk is not loaded, the check is skipped instead of treating the root as gone.
        if (level.hasChunkAt(root) && !level.getBlockState(root).is(this)) {
            level.removeBlock(pos, false);
        }
    }

    @Override
    protected BlockState updateShape(final BlockState state, final Direction side, final BlockState neighbor,
                                     final LevelAccessor level, final BlockPos pos, final BlockPos neighborPos) {
        // Any neighbour change schedules the same root check 20 ticks later, so leftover cells
        // clear after the root disappears.
        level.scheduleTick(pos, this, 20);
        return state;
    }

    @Override
    public BlockState rotate(final BlockState state, final Rotation rotation) {
        var part = state.getValue(PART);
        int x = (part % 3) - 1, z = (part / 3 % 3) - 1;
        // Rotates the horizontal offset and keeps the layer: part 5 (x 1, z 0) under CLOCKWISE_90
        // becomes (0, 1), which is part 7, while the root stays 4.
        var offset = new BlockPos(x, 0, z).rotate(rotation);
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
            .setValue(PART, part / 9 * 9 + (offset.getZ() + 1) * 3 + offset.getX() + 1);
    }

    @Override
    public BlockState mirror(final BlockState state, final Mirror mirror) {
        var part = state.getValue(PART);
        int x = (part % 3) - 1, z = (part / 3 % 3) - 1;
        // LEFT_RIGHT flips z and FRONT_BACK flips x; for example, part 3 (x -1, z 0) under
        // FRONT_BACK becomes part 5.
        if (mirror == Mirror.LEFT_RIGHT) {
            z = -z;
        }
        if (mirror == Mirror.FRONT_BACK) {
            x = -x;
        }
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)))
            .setValue(PART, part / 9 * 9 + (z + 1) * 3 + x + 1);
    }
}
