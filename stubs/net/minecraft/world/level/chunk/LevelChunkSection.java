// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// A 16x16x16 view of the level's blocks (coordinates local to the section).
public class LevelChunkSection {
    private final Level level;
    private final int baseX;
    private final int baseY;
    private final int baseZ;

    public LevelChunkSection(Level level, int baseX, int baseY, int baseZ) {
        this.level = level;
        this.baseX = baseX;
        this.baseY = baseY;
        this.baseZ = baseZ;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(baseX + x, baseY + y, baseZ + z));
    }

    public boolean hasOnlyAir() {
        return !maybeHas(s -> !s.isAir());
    }

    /**
     * Scans all 4096 blocks, so it is exact; Minecraft tests the palette, which may still hold
     * states no longer placed.
     */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (predicate.test(level.getBlockState(p.set(baseX + x, baseY + y, baseZ + z)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
