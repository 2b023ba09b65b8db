// Stand-in for Create's Catnip library (not the real code): only what this mod uses.
package net.createmod.catnip.math;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A block position and one of its faces. */
public class BlockFace extends Pair<BlockPos, Direction> {
    public BlockFace(BlockPos pos, Direction face) {
        super(pos, face);
    }

    public BlockPos getPos() {
        return first;
    }

    public Direction getFace() {
        return second;
    }

    /** The block on the other side of the face. */
    public BlockPos getConnectedPos() {
        return first.relative(second);
    }
}
