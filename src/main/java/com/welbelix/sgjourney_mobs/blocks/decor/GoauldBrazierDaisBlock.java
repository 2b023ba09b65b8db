package com.welbelix.sgjourney_mobs.blocks.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A Goa'uld dais with a burning bowl on top. It always burns, so it gives full light and a little
 * flame and smoke; the Anubis brazier and the Apophis lamp share this class.
 */
public class GoauldBrazierDaisBlock extends Block {
    public static final MapCodec<GoauldBrazierDaisBlock> CODEC = simpleCodec(GoauldBrazierDaisBlock::new);

    /**
     * A low plinth, a narrower column and the bowl on top.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1.0D, 0.0D, 1.0D, 15.0D, 3.0D, 15.0D),
            Block.box(4.0D, 3.0D, 4.0D, 12.0D, 11.0D, 12.0D),
            Block.box(2.0D, 11.0D, 2.0D, 14.0D, 16.0D, 14.0D));

    public GoauldBrazierDaisBlock(BlockBehaviour.Properties properties) {
        // The registrations set no light level, so the flame's light is added here.
        super(properties.lightLevel(state -> 15));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Flames flicker just above the bowl; smoke rises now and then.
        double x = pos.getX() + 0.5D + (random.nextDouble() - 0.5D) * 0.5D;
        double y = pos.getY() + 1.05D;
        double z = pos.getZ() + 0.5D + (random.nextDouble() - 0.5D) * 0.5D;
        level.addParticle(ParticleTypes.FLAME, x, y, z, 0.0D, 0.01D, 0.0D);
        if (random.nextInt(4) == 0) {
            level.addParticle(ParticleTypes.SMOKE, x, y + 0.2D, z, 0.0D, 0.04D, 0.0D);
        }
    }
}
