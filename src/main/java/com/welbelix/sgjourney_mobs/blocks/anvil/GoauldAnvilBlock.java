/*
 * Gives the anvil block a Goauld anvil block entity and a menu provider. The menu provider builds
 * its menu when the menu opens. It looks up the block entity at that moment and passes null to the
 * menu if the position holds no anvil block entity.
 */
package com.welbelix.sgjourney_mobs.blocks.anvil;

import com.welbelix.sgjourney_mobs.block_entities.anvil.GoauldAnvilBlockEntity;
import com.welbelix.sgjourney_mobs.menu.GoauldAnvilMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class GoauldAnvilBlock extends AnvilBlock implements EntityBlock {

    public GoauldAnvilBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldAnvilBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return new SimpleMenuProvider(
                (containerId, inventory, player) -> {
                    // The access object binds the menu to this level and position.
                    ContainerLevelAccess access = ContainerLevelAccess.create(level, pos);
                    BlockEntity be = level.getBlockEntity(pos);
                    // A missing or different block entity becomes null rather than a failed cast,
                    // so the menu must cope with having no block entity.
                    GoauldAnvilBlockEntity anvilBe = be instanceof GoauldAnvilBlockEntity g ? g : null;
                    return new GoauldAnvilMenu(containerId, inventory, access, anvilBe);
                },
                Component.translatable("container.sgjourney_mobs.goauld_anvil")
        );
    }
}
