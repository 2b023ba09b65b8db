package com.welbelix.sgjourney_mobs.blocks.crafting;

import com.welbelix.sgjourney_mobs.block_entities.crafting.GoauldCraftingTableBlockEntity;
import com.welbelix.sgjourney_mobs.menu.GoauldCraftingTableMenu;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A crafting table whose block entity shows the grid of the player crafting at it as a hologram.
 * The menu is a vanilla crafting menu; the client swaps in the Goa'uld screen.
 */
public class GoauldCraftingTableBlock extends BaseEntityBlock {
    public static final MapCodec<GoauldCraftingTableBlock> CODEC = simpleCodec(GoauldCraftingTableBlock::new);

    public GoauldCraftingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The table is a block model; the renderer adds only the hologram above it.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide()) {
            MenuProvider provider = state.getMenuProvider(level, pos);
            if (provider != null) {
                player.openMenu(provider);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Nullable
    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return new SimpleMenuProvider(
                (containerId, inventory, player) -> {
                    // Looked up when the menu opens. Without the block entity the menu still
                    // crafts, only without the hologram.
                    GoauldCraftingTableBlockEntity table =
                            level.getBlockEntity(pos) instanceof GoauldCraftingTableBlockEntity t ? t : null;
                    return new GoauldCraftingTableMenu(containerId, inventory, ContainerLevelAccess.create(level, pos), table);
                },
                Component.translatable("container.sgjourney_mobs.goauld_crafting_table")
        );
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldCraftingTableBlockEntity(pos, state);
    }
}
