/*
 * Defines the cell grids of the galaxy map multiblock: a 3-by-2 layout and a 6-by-4 tall window
 * layout, each with cell (0,0) as the anchor. Collision shapes for every cell, facing and layout
 * are built once at class load. fits checks that every cell can be placed, assemble fills all
 * cells but the anchor with part blocks, and dismantle removes matching parts. Parts store their
 * column shifted by columnOffset, which anchor undoes to find the anchor from any part.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Multiblock grid of the galaxy map; placement and breaking share this grid. */
public final class GalaxyMapStructure {
    public record Cell(int u, int v) {}

    /**
     * The short grid has 3 columns, u -1..1, over rows 0..1; the tall grid has 6 columns, u -2..3,
     * over rows 0..3.
     */
    public static final List<Cell> CELLS = cells(3, 2);
    public static final List<Cell> TALL_CELLS = cells(6, 4);
    private static final List<Cell> LEGACY_TALL_CELLS = cells(3, 4);

    /**
     * Columns start at -(columns-1)/2, so odd widths are centred on zero and even widths have one
     * extra column on the positive side. Each row v from 0 repeats the same columns.
     */
    private static List<Cell> cells(int columns, int rows) {
        List<Cell> out = new ArrayList<>();
        for (int v = 0; v < rows; v++)
            for (int u = -(columns - 1) / 2; u < columns - (columns - 1) / 2; u++)
                out.add(new Cell(u, v));
        return List.copyOf(out);
    }

    public static List<Cell> cells(boolean tall) {
        return tall ? TALL_CELLS : CELLS;
    }

    private static final Map<String, VoxelShape> SHAPES = new HashMap<>();
    static {
        for (boolean tall : new boolean[] {false, true}) {
            for (Cell cell : cells(tall)) for (Direction facing : Direction.Plane.HORIZONTAL) {
                // Each cell is a 16-pixel-tall slice, capped at the layout's total height. Before
                // rotation, the tall slab is 2 pixels thick about the block centre, and the short
                // one spans z 12.58 to 16.
                double y1 = cell.v * 16;
                double y2 = Math.min(tall ? 64 : 32, y1 + 16);
                double z1 = tall ? -1.0 : 4.58;
                double z2 = tall ? 1.0 : 8.0;
                VoxelShape shape = Block.box(0, 0, z1 + 8, 16, y2 - y1, z2 + 8);
                int quarterTurns = switch (facing) {
                    case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0;
                };
                // Each pass rotates every box a quarter turn about the vertical axis, mapping x to
                // 1-z and z to x in block units, then merges the pieces. North needs no pass, east
                // one, south two and west three.
                for (int turn = 0; turn < quarterTurns; turn++) {
                    List<VoxelShape> pieces = new ArrayList<>();
                    shape.forAllBoxes((a, c, d, e, f, g) ->
                            pieces.add(Shapes.box(1 - g, c, a, 1 - d, f, e)));
                    shape = Shapes.empty();
                    for (VoxelShape piece : pieces) shape = Shapes.or(shape, piece);
                }
                SHAPES.put(key(cell.u, cell.v, facing, tall), shape.optimize());
            }
        }
    }

    private GalaxyMapStructure() {}
    private static String key(int u, int v, Direction f, boolean tall) { return u + ":" + v + ":" + f + ":" + tall; }
    public static VoxelShape shape(int u, int v, Direction f) { return shape(u, v, f, false); }
    /**
     * Cells outside the grids return an empty shape.
     */
    public static VoxelShape shape(int u, int v, Direction f, boolean tall) {
        return SHAPES.getOrDefault(key(u, v, f, tall), Shapes.empty());
    }

    /**
     * Equals the distance of the leftmost column from zero, so stored U values start at 0: with 3
     * columns u=-1 stores 0, and with 6 columns u=-2 stores 0.
     */
    public static int columnOffset(boolean wide) { return wide ? 2 : 1; }

    /**
     * Inverse of position for a part whose stored column is u. Facing north, a part one block east
     * of its anchor stores U 2 in the short layout, so it steps 1-2 = -1 east, back onto the
     * anchor.
     */
    public static BlockPos anchor(BlockPos part, Direction facing, int u, int v, boolean wide) {
        return part.relative(facing.getClockWise(), columnOffset(wide) - u).below(v);
    }

    public static BlockPos position(BlockPos anchor, Direction facing, int u, int v) {
        return anchor.relative(facing.getClockWise(), u).above(v);
    }

    /**
     * The anchor cell is included. Any cell outside build height, in an unloaded chunk, beyond the
     * border, not replaceable, holding fluid or holding a block entity rejects the whole
     * placement.
     */
    public static boolean fits(Level level, BlockPos anchor, Direction facing, boolean tall) {
        for (Cell c : cells(tall)) {
            BlockPos p = position(anchor, facing, c.u, c.v);
            if (level.isOutsideBuildHeight(p) || !level.hasChunkAt(p) ||
                    !level.getWorldBorder().isWithinBounds(p) ||
                    !level.getBlockState(p).canBeReplaced() ||
                    !level.getFluidState(p).isEmpty() || level.getBlockEntity(p) != null)
                return false;
        }
        return true;
    }

    public static void assemble(Level level, BlockPos anchor, Direction facing, boolean tall) {
        for (Cell c : cells(tall)) {
            // Cell (0,0) is the anchor position and is left as it is. Flag 3 updates neighbours
            // and sends the change to clients.
            if (c.u == 0 && c.v == 0) continue;
            level.setBlock(position(anchor, facing, c.u, c.v),
                    (tall ? GalaxyMapRegistration.WINDOW_PART.get()
                            : GalaxyMapRegistration.PART.get()).defaultBlockState()
                    .setValue(GalaxyMapPartBlock.FACING, facing)
                    .setValue(GalaxyMapPartBlock.U, c.u + columnOffset(tall))
                    .setValue(GalaxyMapPartBlock.V, c.v), 3);
        }
    }

    /**
     * Wide removal scans the union of the current tall cells and the older 3-column tall cells,
     * without duplicates.
     */
    private static List<Cell> removalCells(boolean wide) {
        if (!wide) return CELLS;
        List<Cell> all = new ArrayList<>(TALL_CELLS);
        for (Cell c : LEGACY_TALL_CELLS) if (!all.contains(c)) all.add(c);
        return all;
    }

    public static void dismantle(Level level, BlockPos anchor, Direction facing, boolean tall) {
        for (Cell c : removalCells(tall)) {
            BlockPos p = position(anchor, facing, c.u, c.v);
            // Cells in unloaded chunks are skipped rather than loaded.
            if (!level.hasChunkAt(p)) continue;
            BlockState s = level.getBlockState(p);
            // Only parts of the right kind, facing and row are candidates; a part counts as owned
            // when its stored column matches this layout's offset.
            if (!s.is(tall ? GalaxyMapRegistration.WINDOW_PART.get() : GalaxyMapRegistration.PART.get())
                    || s.getValue(GalaxyMapPartBlock.FACING) != facing
                    || s.getValue(GalaxyMapPartBlock.V) != c.v) continue;
            int u = s.getValue(GalaxyMapPartBlock.U);
            boolean owned = u == c.u + columnOffset(tall);
            // Parts left by the older, narrower tall layout belong here unless a window now owns them.
            if (!owned && tall && u == c.u + 1) {
                // Finds the anchor the current wide layout gives this part; if a window block
                // stands there, the part belongs to that window and is kept.
                BlockPos currentAnchor = anchor(p, facing, u, c.v, true);
                owned = level.hasChunkAt(currentAnchor) &&
                        !level.getBlockState(currentAnchor).is(GalaxyMapRegistration.WINDOW.get());
            }
            // false marks a plain removal, not a piston move.
            if (owned) level.removeBlock(p, false);
        }
    }
}
