/*
 * Implements the invisible filler blocks of a multi-block gate: each part stores its horizontal
 * facing and a grid offset (U, V) from its owning GateBlock, finds that owner with anchor, and
 * passes clicks, breaking and removal on to it. Its outline and collision come from GateStructure,
 * or a full cube when camouflaged, with the iris frame added while the owner has an iris. A
 * scheduled tick that repeats every 100 ticks deletes parts whose owner has vanished.
 */
package com.welbelix.wayfarer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.povstalec.sgjourney.common.config.CommonIrisConfig;

public final class GatePartBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * U is a column index centred on 4, so U - 4 runs from -4 to 4 sideways from the owner; V is
     * the row above the owner, 0 to 7.
     */
    public static final IntegerProperty U = IntegerProperty.create("u", 0, 8);
    public static final IntegerProperty V = IntegerProperty.create("v", 0, 7);

    public GatePartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default U=4, V=0 makes anchor return this very position, which valid rejects, so a
        // part placed without explicit offsets is never treated as attached.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
            .setValue(U, 4).setValue(V, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, U, V);
    }

    static BlockPos anchor(BlockPos pos, BlockState state) {
        // Moves -(U - 4) steps toward the clockwise side of FACING, then V blocks down. Example:
        // FACING north, U=6, V=3 gives east by -2 (two blocks west), then 3 down.
        return pos.relative(state.getValue(FACING).getClockWise(), -(state.getValue(U) - 4)).below(state.getValue(V));
    }

    static boolean valid(Level level, BlockPos pos, BlockState state) {
        BlockPos owner = anchor(pos, state);
        // All four checks must hold: the owner is a different block, its chunk is loaded so the
        // lookup loads nothing, it is a GateBlock, and it faces the same way as this part.
        return !owner.equals(pos) && level.hasChunkAt(owner)
            && level.getBlockState(owner).getBlock() instanceof GateBlock
            && level.getBlockState(owner).getValue(GateBlock.FACING) == state.getValue(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    private VoxelShape baseShape(BlockState state, BlockGetter level, BlockPos pos) {
        // A non-null camouflage appearance makes the part a full cube; otherwise the structure
        // shape for the centred column U - 4 and row V is used.
        return GateCamouflage.appearance(level, pos, state) != null ? Shapes.block()
            : GateStructure.shape(state.getValue(U) - 4, state.getValue(V), state.getValue(FACING));
    }

    private VoxelShape withIris(BlockState state, BlockGetter level, BlockPos pos) {
        VoxelShape base = baseShape(state, level, pos);
        BlockPos owner = anchor(pos, state);
        // In a full Level, an unloaded owner chunk falls back to the plain shape instead of
        // reading the owner's block entity.
        if (level instanceof Level renderLevel && !renderLevel.hasChunkAt(owner)) return base;
        if (!(level.getBlockEntity(owner) instanceof GateBlockEntity gate) || !gate.irisInfo().hasIris()) return base;
        // Camouflaged parts keep the full cube; uncamouflaged ones use a frame shape that follows
        // the gate's current iris progress.
        return GateCamouflage.appearance(level, pos, state) != null ? base
            : GateIrisBlock.withFrame(gate.irisInfo().getIrisProgress(),
                state.getValue(U) - 4, state.getValue(V), state.getValue(FACING));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return withIris(state, level, pos);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Creative or spectator players pass through the iris when the config option is on, but
        // still collide with the frame shape itself.
        if (context instanceof EntityCollisionContext entity
            && entity.getEntity() instanceof Player player
            && (player.isCreative() || player.isSpectator())
            && CommonIrisConfig.creative_ignores_iris.get()) return baseShape(state, level, pos);
        return withIris(state, level, pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Clicks on an attached part act as clicks on the owning gate; unattached parts pass.
        return valid(level, pos, state)
            ? GateBlock.interact(level, anchor(pos, state), player) : InteractionResult.PASS;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking any attached part breaks the owner on the server, with drops only outside
        // creative mode.
        if (!level.isClientSide && valid(level, pos, state))
            level.destroyBlock(anchor(pos, state), !player.isCreative());
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        // Starts the 100-tick orphan check that tick keeps rescheduling.
        if (!level.isClientSide) level.scheduleTick(pos, this, 100);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos owner = anchor(pos, state);
        // While the owner's chunk is unloaded the owner can't be checked, so the part waits
        // another 100 ticks instead of treating the owner as gone.
        if (!level.hasChunkAt(owner) || valid(level, pos, state)) {
            level.scheduleTick(pos, this, 100);
        } else {
            // The owner's chunk is loaded but the owning gate is gone: remove this orphaned part.
            level.removeBlock(pos, false);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a real block change counts: a state change of the same block, a client-side call or
        // a move by GateAssemblyRelocation leaves the owner standing.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && !GateAssemblyRelocation.moving(level, pos) && valid(level, pos, state))
            level.destroyBlock(anchor(pos, state), true);
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation is handled by GateAssemblyRelocation rather than by the default property
        // rotation.
        return GateAssemblyRelocation.rotate(state, rotation);
    }
}
