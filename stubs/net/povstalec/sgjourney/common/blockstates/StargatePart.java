// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.blockstates;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

// One cell of a gate ring: u across the gate (to the right of its facing), v up the gate.
public record StargatePart(int u, int v) {
    public BlockPos getRingPos(BlockPos base, Direction facing, Orientation orientation) {
        Direction right = facing.getClockWise();
        return switch (orientation) {
            case REGULAR -> base.relative(right, u).above(v);
            case UPWARD -> base.relative(right, u).relative(facing.getOpposite(), v);
            case DOWNWARD -> base.relative(right, u).relative(facing, v);
        };
    }
}
