/*
 * Binds the Horus statue block to its registered block entity type; it keeps no state and adds no
 * behaviour of its own.
 */
package com.welbelix.sgjourney_mobs.block_entities.decor;

import com.welbelix.sgjourney_mobs.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GoauldHorusStatueBlockEntity extends BlockEntity {
    public GoauldHorusStatueBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GOAULD_HORUS_STATUE.get(), pos, state);
    }
}
