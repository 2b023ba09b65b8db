/*
 * A block that faces its placer, opens the furnace menu on use, drops its two slots when it is
 * really removed, and shows particles while LIT. GoauldBlastFurnaceBlockEntity holds the items and
 * energy and does the smelting. The block's share is to create that entity and attach its
 * serverTick only on the server. The entity writes LIT back through setBlock, and onRemove ignores
 * that kind of change because the block stays the same.
 */
package com.welbelix.sgjourney_mobs.blast_furnace;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Goa'uld blast furnace: an energy-powered furnace. LIT shows while it smelts.
 */
public final class GoauldBlastFurnaceBlock extends BaseEntityBlock {
    /**
     * The codec rebuilds the block from its properties alone.
     */
    public static final MapCodec<GoauldBlastFurnaceBlock> CODEC = simpleCodec(GoauldBlastFurnaceBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public GoauldBlastFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Until placement sets FACING, the block faces north and starts unlit.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player: one placed while looking east faces west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The position goes into the buffer so the client menu finds the same block entity.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof GoauldBlastFurnaceBlockEntity furnace) {
            serverPlayer.openMenu(furnace, buffer -> buffer.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Switching LIT keeps the block; only a real removal drops the input and output.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof GoauldBlastFurnaceBlockEntity furnace) {
            // Each stack is copied before dropping because Containers.dropItemStack splits the
            // stack it is given down to empty, and this leaves the handler's own stacks untouched.
            var inventory = furnace.getInventory();
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                ItemStack stack = inventory.getStackInSlot(slot);
                Containers.dropItemStack(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack.copy());
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.getValue(LIT)) {
            return;
        }
        // A little smoke and flame at the front while it works, as a furnace shows.
        Direction facing = state.getValue(FACING);
        // An offset of 0.52 sits just outside the front face. Facing north (stepZ -1, stepX 0)
        // gives x at the block's centre and z at pos.z - 0.02, with y somewhere from 0.3 to 0.7
        // above the base.
        double x = pos.getX() + 0.5D + facing.getStepX() * 0.52D;
        double y = pos.getY() + 0.3D + random.nextDouble() * 0.4D;
        double z = pos.getZ() + 0.5D + facing.getStepZ() * 0.52D;
        level.addParticle(ParticleTypes.SMOKE, x, y, z, 0.0D, 0.0D, 0.0D);
        level.addParticle(ParticleTypes.FLAME, x, y, z, 0.0D, 0.0D, 0.0D);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Unlike the anti-Prior block, this one draws its normal baked model.
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation turns FACING with the structure, so the front keeps its place relative to the
        // rest.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes a rotation of the facing. A front-back mirror turns EAST into WEST
        // through a 180 degree turn and leaves NORTH unchanged.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldBlastFurnaceBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, so smelting, energy use and LIT changes all happen on the server.
        // createTickerHelper gives null when the type is not the furnace's registered type.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, GoauldBlastFurnaceRegistration.BLOCK_ENTITY, GoauldBlastFurnaceBlockEntity::serverTick);
    }
}
