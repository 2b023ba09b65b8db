// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;

/** Where a contraption's local positions go in the world: here only an offset. */
public class StructureTransform {
    private final BlockPos offset;

    public StructureTransform(BlockPos offset) {
        this.offset = offset;
    }

    public BlockPos apply(BlockPos local) {
        return local.offset(offset);
    }
}
