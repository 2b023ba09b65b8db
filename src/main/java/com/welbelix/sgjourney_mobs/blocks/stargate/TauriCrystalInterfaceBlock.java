/*
 * An interface block that points at whatever the player looked at when placing it. When used on
 * the server, it opens a menu built around the block entity at its position. FACING and most
 * behaviour come from AbstractInterfaceBlock, which this class only adjusts. On the server, the
 * block entity runs the shared interface tick every game tick, and on the client it is not ticked.
 */
package com.welbelix.sgjourney_mobs.blocks.stargate;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.stargate.TauriCrystalInterfaceEntity;
import com.welbelix.sgjourney_mobs.menu.TauriCrystalInterfaceMenu;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.blocks.tech_interface.AbstractInterfaceBlock;

import org.jetbrains.annotations.Nullable;

/**
 * The Tau'ri crystal interface: an advanced crystal interface that also sits on a dialing network
 * frequency and holds a GDO code. FACING points at the gate or other energy block it serves.
 */
public class TauriCrystalInterfaceBlock extends AbstractInterfaceBlock {
    public static final MapCodec<TauriCrystalInterfaceBlock> CODEC = simpleCodec(TauriCrystalInterfaceBlock::new);

    public TauriCrystalInterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * getNearestLookingDirection includes up and down, so a player looking steeply at the floor
     * places an interface with FACING DOWN.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The back faces the block the player looked at, usually the gate.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof TauriCrystalInterfaceEntity device) {
            // The provider's lambda holds on to the device found above and builds the menu around
            // it. The translatable key supplies the screen title. The position written afterwards
            // travels with the request so the client can pair its menu with the same block.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, ignored) -> new TauriCrystalInterfaceMenu(containerId, inventory, device),
                    Component.translatable("block.sgjourney_mobs.tauri_crystal_interface")),
                    buffer -> buffer.writeBlockPos(pos));
        }
        // This returns SUCCESS on the client and CONSUME on the server, even when no menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TauriCrystalInterfaceEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is the shared AbstractInterfaceEntity::tick, bound only when the type is the
        // registered Tau'ri interface type. Otherwise createTickerHelper returns null.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.TAURI_CRYSTAL_INTERFACE.get(), AbstractInterfaceEntity::tick);
    }
}
