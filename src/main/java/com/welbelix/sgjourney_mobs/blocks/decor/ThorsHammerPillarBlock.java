/*
 * Specialises the dungeon exit controller so that its block-entity renderer draws it in every
 * state and held block items never camouflage it; empty-hand use, clearing and the exit screen
 * stay as the parent defines them.
 */
package com.welbelix.sgjourney_mobs.blocks.decor;

import com.welbelix.sgjourney_mobs.blocks.dungeon.DungeonExitControllerBlock;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Thor's Hammer pillar: an exit controller in the form of an Asgard pillar. Its 3x3x5 mesh is
 * drawn by the exit controller's block-entity renderer, so it takes no camouflage.
 */
public class ThorsHammerPillarBlock extends DungeonExitControllerBlock {
    /**
     * A codec of its own, so that codec() recreates this subclass and not the parent controller.
     */
    public static final MapCodec<ThorsHammerPillarBlock> CODEC = simpleCodec(ThorsHammerPillarBlock::new);

    public ThorsHammerPillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Ignores CAMOUFLAGED, so unlike the parent the plain block model is hidden in every
        // state.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        // Every held item is passed on, so the parent's camouflage path never runs; the game then
        // goes on to the inherited useWithoutItem.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
}
