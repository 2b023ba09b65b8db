/*
 * Precomputes the layout and collision shapes of a ring-shaped gate on a grid of cells 9 wide and
 * 8 high, then uses that layout to test, place and remove part blocks around an anchor. The static
 * initializer samples each cell against the ring's radii, keeps the non-empty cells in CELLS and
 * stores one shape per cell and horizontal facing in SHAPES. fits, assemble and dismantle all walk
 * CELLS through position.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateTransitMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GateStructure {
    /**
     * Offset of a cell from the anchor: u runs sideways from -4 to 4 and v upward from 0 to 7.
     */
    public record Cell(int u, int v) {}

    public static final List<Cell> CELLS;
    private static final Map<String, VoxelShape> SHAPES = new HashMap<>();

    static {
        List<Cell> cells = new ArrayList<>();
        for (int u = -4; u <= 4; ++u) {
            for (int v = 0; v < 8; ++v) {
                VoxelShape shape = Shapes.empty();
                // Sample each cell in quarter-block steps and keep the sub-boxes lying on the ring's rim
                for (int sx = 0; sx < 4; ++sx) {
                    for (int sy = 0; sy < 4; ++sy) {
                        // Sample point at the centre of a sub-square, with the cell centred
                        // horizontally on u, measured from the ring centre at height CENTER_Y.
                        double x = u + (sx + .5) / 4 - .5, y = v + (sy + .5) / 4, radius = Math.hypot(x, y - GateTransitMath.CENTER_Y);
                        // Sub-boxes span z from .12 to .88, so the north-facing ring stops short
                        // of both block faces.
                        if (radius >= 2.45 && radius <= 3.64) shape = Shapes.or(shape, Shapes.box(sx / 4.0, sy / 4.0, .12, (sx + 1) / 4.0, (sy + 1) / 4.0, .88));
                    }
                }
                // Empty cells still get shapes below but stay out of CELLS, so nothing is placed
                // there.
                shape = shape.optimize(); if (!shape.isEmpty()) cells.add(new Cell(u, v));
                for (Direction facing : Direction.Plane.HORIZONTAL) {
                    VoxelShape rotated = shape;
                    // Rotate the north-facing shape a quarter turn clockwise per step
                    for (int turn = switch (facing) { case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0; }; turn > 0; --turn) {
                        List<VoxelShape> boxes = new ArrayList<>();
                        // Maps (x, z) to (1 - z, x): a box with x 0 to .25 and z .12 to .88
                        // becomes x .12 to .88 and z 0 to .25.
                        rotated.forAllBoxes((x1,y1,z1,x2,y2,z2) -> boxes.add(Shapes.box(1 - z2, y1, x1, 1 - z1, y2, x2)));
                        rotated = Shapes.empty(); for (VoxelShape b : boxes) rotated = Shapes.or(rotated, b);
                    }
                    SHAPES.put(key(u, v, facing), rotated.optimize());
                }
            }
        }
        CELLS = List.copyOf(cells);
    }

    private GateStructure() {}
    private static String key(int u, int v, Direction f) { return u + ":" + v + ":" + f.getName(); }
    public static VoxelShape shape(int u, int v, Direction f) { return SHAPES.getOrDefault(key(u, v, f), Shapes.empty()); }
    /**
     * Positive u steps toward the facing's clockwise side, so for NORTH u = 2 is two blocks east
     * of the anchor.
     */
    public static BlockPos position(BlockPos anchor, Direction f, int u, int v) { return anchor.relative(f.getClockWise(), u).above(v); }

    public static boolean fits(Level level, BlockPos anchor, Direction facing) {
        for (Cell cell : CELLS) {
            BlockPos pos = position(anchor, facing, cell.u(), cell.v());
            // One cell out of build height, unloaded, outside the border, on an irreplaceable
            // block or holding fluid rejects the whole gate.
            if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()
                    || !level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.getBlockState(pos).canBeReplaced() || !level.getFluidState(pos).isEmpty()) return false;
        }
        return true;
    }

    public static void assemble(Level level, BlockPos anchor, Direction facing) {
        // The (0, 0) cell is the anchor itself and is skipped; U is stored shifted by 4 so it
        // spans 0 to 8.
        for (Cell cell : CELLS) if (cell.u() != 0 || cell.v() != 0) level.setBlock(position(anchor, facing, cell.u(), cell.v()),
                Wayfarer.PART.get().defaultBlockState().setValue(GatePartBlock.FACING, facing).setValue(GatePartBlock.U, cell.u() + 4).setValue(GatePartBlock.V, cell.v()), 3);
    }

    public static void dismantle(Level level, BlockPos anchor, Direction facing) {
        for (Cell cell : CELLS) {
            if (cell.u() == 0 && cell.v() == 0) continue;
            BlockPos pos = position(anchor, facing, cell.u(), cell.v());
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // Only parts whose facing and offsets match this gate are cleared, leaving other
            // blocks in place.
            if (state.is(Wayfarer.PART.get()) && state.getValue(GatePartBlock.FACING) == facing && state.getValue(GatePartBlock.U) == cell.u() + 4 && state.getValue(GatePartBlock.V) == cell.v()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
