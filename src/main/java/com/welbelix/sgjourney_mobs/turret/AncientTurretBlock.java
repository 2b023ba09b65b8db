/*
 * Builds the turret as one block type spread over 75 cells, where each cell's PART value encodes
 * its offset from the controller so that any cell can find it. Placement first checks that every
 * cell is free and inside the world, then fills the other 74 cells once the controller is down and
 * sets the controller entity's owner and yaw. Clicks on any cell go to that entity. Breaking any
 * cell takes the rest down, and scheduled ticks make stray cells remove themselves once their
 * controller is gone. Rotation and mirroring recompute PART so the layout turns with the
 * structure.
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A 5 x 5 x 3 multiblock made of one {@link EntityBlock}. The controller occupies the centre cell of the
 * bottom layer and is the only cell holding the block entity; each cell picks its shape by its part index.
 */
public final class AncientTurretBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Holds one value per cell. AncientTurretGeometry.offset decodes it as x = part % 5 - 2, z =
     * part / 5 % 5 - 2 and layer = part / 25, so the controller is part 12.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 74);
    public static final int ROOT = AncientTurretGeometry.ROOT;
    /**
     * True when the turret was placed against the underside of a block; its layers then stack
     * downward from the controller instead of upward.
     */
    public static final BooleanProperty CEILING = BooleanProperty.create("ceiling");
    public static final MapCodec<AncientTurretBlock> CODEC = simpleCodec(AncientTurretBlock::new);

    public AncientTurretBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the controller, and that is what getStateForPlacement returns; the
        // other cells only appear through setPlacedBy.
        registerDefaultState(defaultBlockState().setValue(PART, ROOT).setValue(FACING, Direction.SOUTH).setValue(CEILING, false));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, FACING, CEILING);
    }

    /** @return the controller cell for any structure cell */
    public static BlockPos root(BlockPos pos, BlockState state) {
        // Subtracts the cell's own offset. For example, part 37 on a floor has offset (0, 1, 0),
        // so its controller is one block below; with CEILING set the offset is (0, -1, 0) and the
        // controller is one block above.
        return pos.subtract(AncientTurretGeometry.offset(state.getValue(PART), state.getValue(CEILING)));
    }

    public static boolean controller(BlockState state) { return state.getValue(PART) == ROOT; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the controller gets a block entity; every other cell reaches it through root.
        return controller(state) ? new AncientTurretEntity(pos, state) : null;
    }

    @Override @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server and only for the controller's entity of the registered type;
        // clients get no ticker.
        return !level.isClientSide() && controller(state) && type == AncientTurretRegistration.DEVICE
            ? (l, p, s, be) -> ((AncientTurretEntity) be).serverTick() : null;
    }

    @Nullable @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos clicked = context.getClickedPos();
        // Clicking the bottom face of a block means the turret hangs from a ceiling.
        boolean ceiling = context.getClickedFace() == Direction.DOWN;
        // Tests all 75 cells, the clicked one included, and refuses the placement if any of them
        // is outside the build height, beyond the world border or holds a block that cannot be
        // replaced, so setPlacedBy never overwrites anything.
        for (int part = 0; part < AncientTurretGeometry.CELLS; part++) {
            BlockPos target = clicked.offset(AncientTurretGeometry.offset(part, ceiling));
            if (target.getY() < context.getLevel().getMinBuildHeight() || target.getY() >= context.getLevel().getMaxBuildHeight()
                    || !context.getLevel().getWorldBorder().isWithinBounds(target)
                    || !context.getLevel().getBlockState(target).canBeReplaced()) return null;
        }
        // Faces opposite to the placer's horizontal look direction, that is, toward the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite()).setValue(CEILING, ceiling);
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Cells are written only on the server; clients receive them through the update flag.
        if (level.isClientSide()) return;
        for (int part = 0; part < AncientTurretGeometry.CELLS; part++) {
            // The controller is already in place at pos.
            if (part == ROOT) continue;
            // UPDATE_CLIENTS sends each new cell to clients without notifying its neighbours.
            level.setBlock(pos.offset(AncientTurretGeometry.offset(part, state.getValue(CEILING))),
                state.setValue(PART, part), Block.UPDATE_CLIENTS);
        }
        if (level.getBlockEntity(pos) instanceof AncientTurretEntity turret) {
            // A placement with no placer leaves owner as it was.
            if (placer != null) turret.owner = placer.getUUID();
            turret.yaw = state.getValue(FACING).toYRot();
            turret.changed();
        }
    }

    /**
     * No block model is drawn here; the block entity renderer registered in AncientTurretClient
     * draws the turret.
     */
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape base = AncientTurretShapes.get(state.getValue(FACING), state.getValue(CEILING), state.getValue(PART));
        // The controller's outline adds a central box so its cell can always be aimed at and
        // clicked; the collision shape leaves that box out.
        return controller(state) ? Shapes.or(base, Shapes.box(0.1, 0.1, 0.1, 0.9, 0.9, 0.9)) : base;
    }

    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return AncientTurretShapes.get(state.getValue(FACING), state.getValue(CEILING), state.getValue(PART));
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Uses the main-hand stack, so both entry points hand the turret the same kind of item.
        return interact(state, level, pos, player, player.getMainHandItem());
    }

    @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                        Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks are skipped so that only one interaction runs per click.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        interact(state, level, pos, player, stack);
        // Reports success on both sides whatever the turret did with the click.
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    private InteractionResult interact(BlockState state, Level level, BlockPos pos, Player player, ItemStack stack) {
        // Forwards a click on any cell to the controller's entity; the client only reports
        // success.
        if (!level.isClientSide() && level.getBlockEntity(root(pos, state)) instanceof AncientTurretEntity turret)
            turret.interact(player, stack);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Tears the structure down on the server only.
        if (!level.isClientSide()) {
            BlockPos root = root(pos, state);
            // Breaking a cell other than the controller destroys the controller through
            // destroyBlock, with drops unless the player is in creative; when the controller
            // itself is broken, its drops come from the normal break.
            if (!controller(state)) level.destroyBlock(root, !player.isCreative());
            // Then removes each remaining cell without drops. A controller destroyed just above is
            // no longer this block and is skipped, and the cell being broken is left to the normal
            // break.
            for (int part = 0; part < AncientTurretGeometry.CELLS; part++) {
                BlockPos target = root.offset(AncientTurretGeometry.offset(part, state.getValue(CEILING)));
                if (!target.equals(pos) && level.getBlockState(target).is(this))
                    level.removeBlock(target, false);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Runs only when the position really changes to another block, not on a state change, and
        // not while MountedControlDevices reports an assembly at this position.
        if (!state.is(next.getBlock()) && !level.isClientSide() && !MountedControlDevices.assembling(pos)
                && level.getBlockEntity(pos) instanceof ControlledCannon cannon) {
            cannon.crew().drop();
        }
        // Called after the crew handling because it removes the block entity the crew is read
        // from.
        super.onRemove(state, level, pos, next, moving);
    }

    @Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // Each newly placed cell checks its controller 40 ticks later.
        if (!level.isClientSide()) level.scheduleTick(pos, this, 40);
    }

    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos root = root(pos, state);
        // Removes a cell whose controller is gone. The loaded-chunk check keeps a cell alive while
        // its controller sits in an unloaded chunk, and the controller always finds itself and
        // stays.
        if (level.hasChunkAt(root) && !level.getBlockState(root).is(this)) level.removeBlock(pos, false);
    }

    @Override protected BlockState updateShape(BlockState state, Direction side, BlockState neighbor,
                                               LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Any neighbour change rechecks the controller 20 ticks later, so cells cleared by other
        // means fall away in a chain; the state itself is returned unchanged.
        level.scheduleTick(pos, this, 20);
        return state;
    }

    @Override public BlockState rotate(BlockState state, Rotation rotation) {
        // Turns the cell's x/z offset about the controller's column and keeps the layer. For
        // example, part 13 is (1, 0), CLOCKWISE_90 turns that into (0, 1), and it re-encodes as
        // part 17.
        int part = state.getValue(PART);
        int x = part % 5 - 2;
        int z = part / 5 % 5 - 2;
        BlockPos o = new BlockPos(x, 0, z).rotate(rotation);
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
            .setValue(PART, AncientTurretGeometry.part(o.getX(), part / 25, o.getZ()));
    }

    @Override public BlockState mirror(BlockState state, Mirror mirror) {
        // Negates z for LEFT_RIGHT and x for FRONT_BACK and keeps the layer; for example, part 13
        // at x = 1 becomes part 11 under FRONT_BACK.
        int part = state.getValue(PART);
        int x = part % 5 - 2;
        int z = part / 5 % 5 - 2;
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        if (mirror == Mirror.FRONT_BACK) x = -x;
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)))
            .setValue(PART, AncientTurretGeometry.part(x, part / 25, z));
    }
}
