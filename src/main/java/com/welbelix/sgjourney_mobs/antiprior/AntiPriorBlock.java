/*
 * A block that toggles a boolean ENABLED state when used and hands the rest of its behaviour to an
 * AntiPriorEntity block entity, which it creates for each placed block.
 */
package com.welbelix.sgjourney_mobs.antiprior;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The anti-Prior device. While ENABLED it suppresses Prior powers around it (AntiPriorField);
 * using it toggles ENABLED. Its model is drawn by AntiPriorRenderer.
 */
public final class AntiPriorBlock extends BaseEntityBlock {
    /**
     * Built from the properties alone, since the block carries no other construction data.
     */
    public static final MapCodec<AntiPriorBlock> CODEC = simpleCodec(AntiPriorBlock::new);
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");

    public AntiPriorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed device starts switched on.
        registerDefaultState(stateDefinition.any().setValue(ENABLED, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AntiPriorEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The model comes from the block entity's renderer, not from a baked block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide()) {
            // Only the server flips the flag; UPDATE_ALL then notifies neighbours and sends the
            // new state to clients.
            level.setBlock(pos, state.cycle(ENABLED), Block.UPDATE_ALL);
        }
        // The client gets SUCCESS, so the arm swings, and the server gets CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // ENABLED is the only state property, so the block has two states.
        builder.add(ENABLED);
    }
}
