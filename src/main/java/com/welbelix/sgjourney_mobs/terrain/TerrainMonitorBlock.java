/*
 * Defines a terrain block whose codec rebuilds it from block properties and whose facing property
 * allows the four horizontal directions plus up.
 */
package com.welbelix.sgjourney_mobs.terrain;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public final class TerrainMonitorBlock extends TerrainBlock {
    /**
     * simpleCodec maps the block properties straight to the constructor, so no other data is
     * encoded.
     */
    private static final MapCodec<TerrainMonitorBlock> CODEC = simpleCodec(TerrainMonitorBlock::new);

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * DOWN is left out, so this block's states can never face downward.
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.UP);

    public TerrainMonitorBlock(BlockBehaviour.Properties properties) {
        super(properties, false);
    }

    @Override
    protected DirectionProperty facingProperty() {
        return FACING;
    }
}
