package com.welbelix.sgjourney_mobs.blocks.enchanting;

import com.welbelix.sgjourney_mobs.block_entities.enchanting.GoauldEnchantingTableBlockEntity;
import com.welbelix.sgjourney_mobs.menu.GoauldEnchantmentMenu;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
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
 * An enchanting table that keeps its bookshelves inside its block entity. Using it opens the
 * enchanting menu; the bookshelf menu is reached from there.
 */
public class GoauldEnchantingTableBlock extends BaseEntityBlock {
    public static final MapCodec<GoauldEnchantingTableBlock> CODEC = simpleCodec(GoauldEnchantingTableBlock::new);

    public GoauldEnchantingTableBlock(BlockBehaviour.Properties properties) {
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

    /**
     * The block entity is itself the bookshelf menu's provider, so the enchanting menu is built
     * here rather than taken from it.
     */
    @Nullable
    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof GoauldEnchantingTableBlockEntity table)) {
            return null;
        }
        return new SimpleMenuProvider(
                (containerId, inventory, player) ->
                        new GoauldEnchantmentMenu(containerId, inventory, ContainerLevelAccess.create(level, pos), table),
                Component.translatable("container.sgjourney_mobs.goauld_enchanting_table")
        );
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        super.animateTick(state, level, pos, random);
        if (!(level.getBlockEntity(pos) instanceof GoauldEnchantingTableBlockEntity table)) {
            return;
        }
        // As a vanilla table draws glyphs from each nearby bookshelf, each stored shelf sends one
        // now and then, flowing in from a point two blocks out.
        for (int shelf = 0; shelf < table.getBookshelfCount(); shelf++) {
            if (random.nextInt(16) != 0) {
                continue;
            }
            // A point on the ring where vanilla shelves stand: one axis at ±2, the other -2..2.
            int along = random.nextInt(5) - 2;
            int across = random.nextBoolean() ? 2 : -2;
            boolean swap = random.nextBoolean();
            int offsetX = swap ? across : along;
            int offsetZ = swap ? along : across;
            level.addParticle(ParticleTypes.ENCHANT,
                    pos.getX() + 0.5D, pos.getY() + 2.0D, pos.getZ() + 0.5D,
                    offsetX + random.nextFloat() - 0.5D,
                    random.nextInt(2) - random.nextFloat() - 1.0D,
                    offsetZ + random.nextFloat() - 0.5D);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The stored shelves, lapis and filter books drop with the table.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof GoauldEnchantingTableBlockEntity table) {
            Containers.dropContents(level, pos, table.createDropContainer());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldEnchantingTableBlockEntity(pos, state);
    }
}
