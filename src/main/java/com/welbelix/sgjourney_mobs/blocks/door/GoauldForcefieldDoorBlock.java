package com.welbelix.sgjourney_mobs.blocks.door;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Frameless 3x3 forcefield. The controller is the emitter at horizontal 0, beside the field, and
 * the field cells are door panels.
 */
public class GoauldForcefieldDoorBlock extends GoauldSecurityDoorBlock {
    public static final MapCodec<GoauldForcefieldDoorBlock> CODEC =
            simpleCodec(GoauldForcefieldDoorBlock::new);

    public GoauldForcefieldDoorBlock(BlockBehaviour.Properties properties) {
        super(properties, GoauldDoorSize.FORCEFIELD_3X3);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The emitter lies outside the field, so it stays solid while the field is down.
        return getShape(state, level, pos, context);
    }
}
