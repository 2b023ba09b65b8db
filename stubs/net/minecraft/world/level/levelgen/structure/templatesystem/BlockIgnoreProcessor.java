// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockIgnoreProcessor {
    public static final BlockIgnoreProcessor AIR = new BlockIgnoreProcessor(List.of(Blocks.AIR));
    /**
     * Minecraft's STRUCTURE_AND_AIR also skips structure blocks; here only air is skipped.
     */
    public static final BlockIgnoreProcessor STRUCTURE_AND_AIR = new BlockIgnoreProcessor(List.of(Blocks.AIR));
    private final List<Block> toIgnore;

    public BlockIgnoreProcessor(List<Block> toIgnore) {
        this.toIgnore = List.copyOf(toIgnore);
    }

    public boolean ignores(Block block) {
        return toIgnore.contains(block);
    }
}
