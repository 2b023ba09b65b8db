/*
 * Block at a gate's anchor position, with a horizontal facing, that builds the surrounding gate
 * structure when placed and dismantles it when removed. Placement is refused when
 * GateStructure.fits finds no room. Otherwise setPlacedBy assembles the parts on the server. State
 * lives in GateBlockEntity: on the client its ticker drives the ring-roll sound, and on the server
 * it runs the entity's tick. The block draws nothing itself, takes its outline from the structure
 * shape or a full cube when camouflaged, and forwards right-clicks to the entity.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.client.RingRollSound;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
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

public final class GateBlock extends BaseEntityBlock {

    public static final MapCodec<GateBlock> CODEC = simpleCodec(GateBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public GateBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Using the opposite of the player's horizontal look makes the gate front face the placer.
        final Direction facing = context.getHorizontalDirection().getOpposite();
        if (!GateStructure.fits(context.getLevel(), context.getClickedPos(), facing)) {
            // The clearance message shows only on the client, in the action bar; returning null
            // cancels placement on both sides.
            if (context.getPlayer() != null && context.getLevel().isClientSide) {
                context.getPlayer().displayClientMessage(Component.translatable("message.wayfarer.clearance"), true);
            }
            return null;
        }
        return this.defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final LivingEntity placer,
        final ItemStack stack) {
        // Assembly runs only on the server and uses the facing already chosen in
        // getStateForPlacement.
        if (!level.isClientSide) GateStructure.assemble(level, pos, state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new GateBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
        final BlockEntityType<T> type) {
        // Client and server get different tickers: the client one only drives RingRollSound, the
        // server one runs gate logic. createTickerHelper gives null when the type is not
        // GATE_ENTITY.
        return level.isClientSide
            ? createTickerHelper(type, Wayfarer.GATE_ENTITY.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                    RingRollSound.clientTick(tickLevel, tickPos, tickState, (GateBlockEntity) tickEntity))
            : createTickerHelper(type, Wayfarer.GATE_ENTITY.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                    GateBlockEntity.tick(tickLevel, tickPos, tickState, (GateBlockEntity) tickEntity));
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        // The block model is not drawn, so the gate's look does not come from this block's model.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
        final CollisionContext context) {
        // A camouflaged anchor cell reports a full cube so it matches the copied block, which
        // validAppearance requires to be a full block; otherwise it uses the structure shape for
        // cell (0, 0).
        return GateCamouflage.appearance(level, pos, state) != null ? Shapes.block()
            : GateStructure.shape(0, 0, state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
        final Player player, final BlockHitResult hit) {
        return interact(level, pos, player);
    }

    static InteractionResult interact(final Level level, final BlockPos pos, final Player player) {
        // Only the server forwards the click. sidedSuccess gives SUCCESS on the client, so the arm
        // swings, and CONSUME on the server.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof GateBlockEntity gate) gate.interact(player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState next,
        final boolean moving) {
        // Cleanup runs only for real removal on the server. It is skipped when the block stays the
        // same type (a state change) and while GateAssemblyRelocation moves the assembly, so
        // relocation neither drops the iris nor dismantles the parts.
        if (!state.is(next.getBlock()) && !level.isClientSide
            && !GateAssemblyRelocation.moving(level, pos)) {
            // The entity is cleaned up before super.onRemove, which removes the block entity;
            // after that this lookup would no longer find it.
            if (level.getBlockEntity(pos) instanceof GateBlockEntity gate) {
                GateVehicleCompat.remove(gate);
                gate.irisInfo().drop();
                gate.removedFromNetwork();
            }
            GateStructure.dismantle(level, pos, state.getValue(FACING));
        }
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        // Rotation goes through GateAssemblyRelocation so the facing turns the same way as the
        // relocated parts.
        return GateAssemblyRelocation.rotate(state, rotation);
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        // Mirroring is ignored and the state returns unchanged.
        return state;
    }
}
