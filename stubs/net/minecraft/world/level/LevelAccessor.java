// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Every method is abstract here, while Minecraft gives scheduleTick and destroyBlock default
 * bodies.
 */
public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean isMoving);

    boolean destroyBlock(BlockPos pos, boolean dropBlock);

    void scheduleTick(BlockPos pos, Block block, int delay);

    MinecraftServer getServer();

    RandomSource getRandom();

    WorldBorder getWorldBorder();
}
