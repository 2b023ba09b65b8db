/*
 * Models the panel as a grid of cells around an anchor block and builds each cell's collision
 * shape ahead of time. A static initialiser clips a set of pixel boxes to every cell, turns each
 * result by quarter turns for every horizontal facing, and stores it by cell and facing. fits
 * checks that all cells are free, assemble places part blocks that store their offsets in block
 * state, and dismantle removes only the parts whose stored offsets and facing match, including the
 * wider legacy cells.
 */
package com.welbelix.sgjourney_mobs.ancientpanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AncientPanelStructure {
    /**
     * Offsets from the anchor: u steps toward the facing's clockwise side, v steps up, and w steps
     * toward the back (opposite the facing).
     */
    public record Cell(int u, int v, int w) {
    }

    /**
     * 18 cells, with u and w from -1 to 1 and v of 0 or 1; the anchor itself, (0,0,0), is among
     * them.
     */
    public static final List<Cell> CELLS = createCells(false);

    // The legacy layout also covers the wide single-row cells, so old structures are removed completely
    private static List<Cell> createCells(boolean legacy) {
        var cells = new ArrayList<Cell>();
        for (int v = 0; v < 2; v++) {
            for (int w = -1; w <= 1; w++) {
                for (int u = -1; u <= 1; u++) {
                    cells.add(new Cell(u, v, w));
                }
            }
        }
        if (legacy) {
            for (int v = 0; v < 2; v++) {
                for (int u : new int[] { -3, -2, 2, 3 }) {
                    cells.add(new Cell(u, v, 0));
                }
            }
        }
        return List.copyOf(cells);
    }

    /**
     * Adds eight cells at u of -3, -2, 2 and 3 with w of 0, giving 26 cells, used only for
     * removal.
     */
    private static final List<Cell> REMOVAL_CELLS = createCells(true);

    /**
     * Gives every u a distinct non-negative property value: -1, 0 and 1 map to 0, 1 and 2, and the
     * legacy offsets -3, -2, 2 and 3 map to 3 to 6; decodeU reverses this.
     */
    public static int encodeU(int u) {
        return switch (u) {
            case -3 -> 3;
            case -2 -> 4;
            case 2 -> 5;
            case 3 -> 6;
            default -> u + 1;
        };
    }

    public static int decodeU(int u) {
        return switch (u) {
            case 3 -> -3;
            case 4 -> -2;
            case 5 -> 2;
            case 6 -> 3;
            default -> u - 1;
        };
    }

    /**
     * Keyed by the "u:v:w:FACING" string from key, filled once by the static initialiser.
     */
    private static final Map<String, VoxelShape> SHAPES = new HashMap<>();
    // Boxes in pixels around the anchor; z values are stretched by 2 when building shapes
    private static final double[][] BOXES = {
            { -21.0, 0.0, -6.4, 21.0, 2.0, 6.4 },
            { -20.6, 2.0, -6.0, 20.6, 3.0, 6.0 },
            { -20.2, 3.0, -5.5, 20.2, 16.0, 5.5 },
            { -19.5, 14.7, -5.75, 19.5, 16.1, 5.75 },
            { -21.7, 16.0, -6.6, 21.7, 17.7, 6.6 },
            { -23.0, 17.6, -7.0, 23.0, 19.6, 7.0 },
            { -15.7, 19.6, -5.1, 15.7, 20.2, 5.1 },
            { -22.9, 19.6, -5.3, -16.6, 25.4, -1.7 },
            { -22.9, 19.6, 1.7, -16.6, 25.4, 5.3 },
            { 16.6, 19.6, -5.3, 22.9, 25.4, -1.7 },
            { 16.6, 19.6, 1.7, 22.9, 25.4, 5.3 }
    };

    static {
        for (var cell : CELLS) {
            for (var facing : Direction.Plane.HORIZONTAL) {
                var shape = Shapes.empty();
                for (var box : BOXES) {
                    // Each cell covers 16 pixels centred on u*16; for u=1 that is 8 to 24, so the
                    // first box (-21 to 21) clips to 8 to 21 and shifts to 0 to 13 within the
                    // block.
                    double x1 = Math.max(box[0], cell.u() * 16 - 8);
                    double x2 = Math.min(box[3], cell.u() * 16 + 8);
                    double y1 = Math.max(box[1], cell.v() * 16);
                    double y2 = Math.min(box[4], cell.v() * 16 + 16);
                    // Depth is doubled before clipping: the first box's -6.4 to 6.4 becomes -12.8
                    // to 12.8, so for w=1 (8 to 24) it clips to 8 to 12.8, which is local 0 to
                    // 4.8.
                    double z1 = Math.max(box[2] * 2, cell.w() * 16 - 8);
                    double z2 = Math.min(box[5] * 2, cell.w() * 16 + 8);
                    // Boxes that miss the cell are dropped; a cell can end up with an empty shape.
                    if (x1 < x2 && y1 < y2 && z1 < z2) {
                        shape = Shapes.or(shape, Block.box(
                                x1 - cell.u() * 16 + 8, y1 - cell.v() * 16, z1 - cell.w() * 16 + 8,
                                x2 - cell.u() * 16 + 8, y2 - cell.v() * 16, z2 - cell.w() * 16 + 8));
                    }
                }
                // Quarter turns clockwise from north
                int turns = switch (facing) {
                    case EAST -> 1;
                    case SOUTH -> 2;
                    case WEST -> 3;
                    default -> 0;
                };
                // Each pass maps a box's (x, z) to (1 - z, x) in block units, a clockwise quarter
                // turn about the block centre, so the north-built shape is turned 1 to 3 times for
                // east, south and west.
                for (int t = 0; t < turns; t++) {
                    var pieces = new ArrayList<VoxelShape>();
                    shape.forAllBoxes((bx0, by0, bz0, bx1, by1, bz1) ->
                            pieces.add(Shapes.box(1 - bz1, by0, bx0, 1 - bz0, by1, bx1)));
                    shape = Shapes.empty();
                    for (var piece : pieces) {
                        shape = Shapes.or(shape, piece);
                    }
                }
                // optimize merges the unioned boxes before the shape is stored.
                SHAPES.put(key(cell.u(), cell.v(), cell.w(), facing), shape.optimize());
            }
        }
    }

    private AncientPanelStructure() {
    }

    private static String key(int u, int v, int w, Direction f) {
        return u + ":" + v + ":" + w + ":" + f;
    }

    public static VoxelShape shape(int u, int v, Direction f) {
        return shape(u, v, 0, f);
    }

    public static VoxelShape shape(int u, int v, int w, Direction f) {
        // Unknown keys, such as the legacy outer cells that are absent from CELLS, give an empty
        // shape instead of null.
        return SHAPES.getOrDefault(key(u, v, w, f), Shapes.empty());
    }

    public static BlockPos position(BlockPos anchor, Direction f, int u, int v, int w) {
        // Facing north, u=1 moves one block east, w=1 one block south, and v=1 one block up.
        return anchor.relative(f.getClockWise(), u).relative(f.getOpposite(), w).above(v);
    }

    public static boolean fits(Level level, BlockPos anchor, Direction f) {
        for (var c : CELLS) {
            var p = position(anchor, f, c.u(), c.v(), c.w());
            // One blocked, unloaded, out-of-border or occupied cell rejects the whole placement,
            // and the anchor cell is checked like the rest.
            if (level.isOutsideBuildHeight(p) || !level.hasChunkAt(p) || !level.getWorldBorder().isWithinBounds(p)
                    || !level.getBlockState(p).canBeReplaced()
                    || !level.getFluidState(p).isEmpty()
                    || level.getBlockEntity(p) != null) {
                return false;
            }
        }
        return true;
    }

    public static void assemble(Level level, BlockPos anchor, Direction f) {
        for (var c : CELLS) {
            // The anchor is skipped, so only the other 17 cells become part blocks.
            if (c.u() == 0 && c.v() == 0 && c.w() == 0) {
                continue;
            }
            // W is stored as w + 1 so that -1..1 becomes 0..2, and flag 3 both notifies neighbours
            // and sends the change to clients.
            level.setBlock(position(anchor, f, c.u(), c.v(), c.w()),
                    AncientPanelRegistration.PART.get().defaultBlockState()
                            .setValue(AncientPanelPartBlock.FACING, f)
                            .setValue(AncientPanelPartBlock.U, encodeU(c.u()))
                            .setValue(AncientPanelPartBlock.V, c.v())
                            .setValue(AncientPanelPartBlock.W, c.w() + 1), 3);
        }
    }

    public static void dismantle(Level level, BlockPos anchor, Direction f) {
        for (var c : REMOVAL_CELLS) {
            if (c.u() == 0 && c.v() == 0 && c.w() == 0) {
                continue;
            }
            var p = position(anchor, f, c.u(), c.v(), c.w());
            // Positions in unloaded chunks are left alone rather than read.
            if (!level.hasChunkAt(p)) {
                continue;
            }
            var s = level.getBlockState(p);
            // Every stored property must match this anchor's facing and offsets, so a part that
            // belongs to a neighbouring panel in the same spot is kept.
            if (s.is(AncientPanelRegistration.PART.get())
                    && s.getValue(AncientPanelPartBlock.FACING) == f
                    && s.getValue(AncientPanelPartBlock.U) == encodeU(c.u())
                    && s.getValue(AncientPanelPartBlock.V) == c.v()
                    && s.getValue(AncientPanelPartBlock.W) == c.w() + 1) {
                level.removeBlock(p, false);
            }
        }
    }
}
