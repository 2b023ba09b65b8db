// Stand-in for Create's Catnip library (not the real code): only what this mod uses.
package net.createmod.catnip.math;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A block position and one of its faces. */
public record BlockFace(BlockPos getPos, Direction getFace) {
    /** The block on the other side of the face. */
    public BlockPos getConnectedPos() {
        return getPos.relative(getFace);
    }
}
