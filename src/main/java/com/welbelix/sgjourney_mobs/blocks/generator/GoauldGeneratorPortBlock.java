/*
 * Port block of the generator: a block with a block entity and a single FORMED flag. That flag is
 * the same property instance GoauldGeneratorPartBlock uses, so it can be set the same way as on
 * casing parts. Apart from the flag, the block only creates its block entity and hands out a
 * server-only ticker that runs the entity's serverTick.
 */
package com.welbelix.sgjourney_mobs.blocks.generator;

import com.welbelix.sgjourney_mobs.ModBlockEntities;
import com.welbelix.sgjourney_mobs.block_entities.generator.GoauldGeneratorPortBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * A face block of the generator through which fuel goes in and energy comes out. The plain, fluid
 * and energy ports share this class; the block entity tells them apart by block.
 */
public class GoauldGeneratorPortBlock extends BaseEntityBlock {
    /**
     * Codec from the properties-only constructor; every port variant decodes to this class.
     */
    public static final MapCodec<GoauldGeneratorPortBlock> CODEC = simpleCodec(GoauldGeneratorPortBlock::new);
    /**
     * Reusing the part blocks' property object keeps one FORMED key for all generator blocks.
     */
    public static final BooleanProperty FORMED = GoauldGeneratorPartBlock.FORMED;

    public GoauldGeneratorPortBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Ports start unformed until the controller sets the flag.
        registerDefaultState(stateDefinition.any().setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Without this, BaseEntityBlock's default INVISIBLE would hide the model.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GoauldGeneratorPortBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks, and the helper returns null for any type other than
        // GOAULD_GENERATOR_PORT.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, ModBlockEntities.GOAULD_GENERATOR_PORT.get(), GoauldGeneratorPortBlockEntity::serverTick);
    }
}
