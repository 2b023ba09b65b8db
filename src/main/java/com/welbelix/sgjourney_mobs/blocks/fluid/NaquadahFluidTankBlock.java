/*
 * Tank block that keeps a capacity in millibuckets per block instance and leaves storage and
 * transfer to its block entity. Use opens that block entity's menu on the server and writes the
 * position into the opening buffer. A real removal spills the items from createDropContainer at
 * the tank's position. A ticker runs the block entity's serverTick only on the server.
 */
package com.welbelix.sgjourney_mobs.blocks.fluid;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.fluid.NaquadahFluidTankBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A naquadah fluid tank. The three sizes differ only by the capacity their block entity reads
 * from here; the menu fills and drains fluid containers.
 */
public class NaquadahFluidTankBlock extends BaseEntityBlock {
    /**
     * Capacity is not among the decoded properties, so a decoded tank always holds 64000 mB, which
     * is 64 buckets.
     */
    public static final MapCodec<NaquadahFluidTankBlock> CODEC = simpleCodec(properties -> new NaquadahFluidTankBlock(properties, 64_000));

    /**
     * Fixed for the life of the block; nothing here changes it.
     */
    private final int capacity;

    public NaquadahFluidTankBlock(BlockBehaviour.Properties properties, int capacityMb) {
        super(properties);
        this.capacity = capacityMb;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * In millibuckets.
     */
    public int getCapacity() {
        return capacity;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Both checks must pass: the player must be a server player and the block entity must be a
        // tank. The position written to the buffer lets the receiving side find the same tank.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof NaquadahFluidTankBlockEntity tank) {
            serverPlayer.openMenu(tank, buffer -> buffer.writeBlockPos(pos));
        }
        // The result is reported as success on both sides even if no menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The container slots drop with the tank; the fluid is lost.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof NaquadahFluidTankBlockEntity tank) {
            // Runs only when the block really changes, not when the tank's own state changes.
            Containers.dropContents(level, pos, tank.createDropContainer());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to INVISIBLE, so MODEL makes the block model render.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NaquadahFluidTankBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks, and createTickerHelper yields null for any type other than
        // NAQUADAH_FLUID_TANK.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.NAQUADAH_FLUID_TANK.get(), NaquadahFluidTankBlockEntity::serverTick);
    }
}
