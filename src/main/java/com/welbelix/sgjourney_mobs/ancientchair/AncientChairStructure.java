/*
 * Precomputes the shapes of a 5×3×5-block chair and places, checks and removes its part blocks
 * around a root position. The static initializer turns boxes measured in sixteenths of a block
 * around the root's centre into one clipped shape per cell and horizontal facing, and shape() only
 * reads that table. fits() is the placement test. assemble() fills each non-root cell with a part
 * recording its facing and offset, and dismantle() removes such parts again.
 */
package com.welbelix.sgjourney_mobs.ancientchair;

import java.util.ArrayList;
import java.util.Collections;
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

public final class AncientChairStructure {
    public record Cell(int x, int y, int z) {}

    /**
     * Immutable list of every offset x −2..2, y 0..2, z −2..2: 5 × 3 × 5 = 75 cells, root (0, 0,
     * 0) included.
     */
    public static final List<Cell> CELLS;
    /**
     * Filled once by the static initializer with 75 cells × 4 facings = 300 entries, then only
     * read.
     */
    private static final Map<String, VoxelShape> SHAPES = new HashMap<>();
    /**
     * Boxes as {minX, minY, minZ, maxX, maxY, maxZ} in sixteenths of a block, x and z measured
     * from the root block's centre and y from its floor; the generated base is appended to a copy
     * of these.
     */
    private static final double[][] BOXES = {
        {-7.4, 6.7, -4.5, -4.9, 18.4, 7.6}, {4.9, 6.7, -4.5, 7.4, 18.4, 7.6},
        {-4.9, 15.1, -4.3, 4.9, 16.3, 4.3}, {-7.4, 18, -4.3, -4.8, 19.1, 6.5},
        {4.8, 18, -4.3, 7.4, 19.1, 6.5}, {-5.1, 15.6, 3.7, 5.1, 24.5, 7.8},
        {-5.4, 24.5, 4.7, 5.4, 32.8, 7.8}, {-4.9, 6.7, -8.8, 4.9, 7.5, -3.5}, {-4.9, 7.5, -5, 4.9, 15.8, -3.8}
    };

    static {
        var cells = new ArrayList<Cell>();
        for (int x = -2; x <= 2; x++)
        for (int y = 0; y <= 2; y++)
        for (int z = -2; z <= 2; z++)
            cells.add(new Cell(x, y, z));
        CELLS = List.copyOf(cells);

        var boxes = new ArrayList<double[]>();
        Collections.addAll(boxes, BOXES);
        final double wallCenter = 0.77;
        // Two stacked base layers in slices along z, narrowing away from the middle
        for (int i = 0; i < 28; i++) {
            // The 28 slices split z from -30.2 to 32.3, each 62.5 / 28 ≈ 2.23 wide. For slice 0
            // the centre is about -29.08, 29.85 from wallCenter, so the lower layer loses (29.85 −
            // 15.6) × 0.9 ≈ 12.83 and has half-width about 23.47.
            double z0 = -30.2 + i * 62.5 / 28.0;
            double z1 = z0 + 62.5 / 28.0;
            final double centerZ = (z0 + z1) / 2.0;
            double width = Math.min(
                36.3,
                36.3 - Math.max(0.0, Math.abs(centerZ - wallCenter) - 15.6) * 0.9
            );
            boxes.add(new double[]{-width, 0.0, z0, width, 2.9, z1});
            // The upper layer is narrower and starts tapering nearer the middle, so it sits inset
            // on the lower one.
            width = Math.min(
                32.6,
                32.6 - Math.max(0.0, Math.abs(centerZ - wallCenter) - 13.8) * 0.9
            );
            boxes.add(new double[]{-width, 2.9, z0, width, 5.9, z1});
        }
        boxes.add(new double[]{-8.3, 5.9, -9.6, 8.3, 6.7, 8.5});

        for (Direction facing : Direction.Plane.HORIZONTAL)
        for (Cell cell : CELLS) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : boxes) {
                // Block units with 0.5 at the root block's centre, the point the rotation below
                // turns about.
                double x0 = box[0] / 16.0 + 0.5;
                double x1 = box[3] / 16.0 + 0.5;
                double z0 = box[2] / 16.0 + 0.5;
                double z1 = box[5] / 16.0 + 0.5;
                int turns = switch (facing) {
                    case EAST -> 1;
                    case SOUTH -> 2;
                    case WEST -> 3;
                    default -> 0;
                };
                // Rotate the box a quarter turn per step
                for (int turn = 0; turn < turns; turn++) {
                    double oldX0 = x0;
                    double oldX1 = x1;
                    // Each quarter turn maps (x, z) to (1 − z, x); since 1 − z reverses order, the
                    // new minimum comes from the old maximum.
                    x0 = 1.0 - z1;
                    x1 = 1.0 - z0;
                    z0 = oldX0;
                    z1 = oldX1;
                }
                // Clip to this cell's unit cube; boxes not reaching the cell leave an empty range
                // and are skipped. Example: the first north-facing box in cell (0,0,0) gives x
                // 0.0375..0.19375 and y 0.41875..1, its part above y 1 going to cell (0,1,0).
                x0 = Math.max(x0, cell.x());
                x1 = Math.min(x1, cell.x() + 1);
                double y0 = Math.max(box[1] / 16.0, cell.y());
                double y1 = Math.min(box[4] / 16.0, cell.y() + 1);
                z0 = Math.max(z0, cell.z());
                z1 = Math.min(z1, cell.z() + 1);
                if (x0 >= x1 || y0 >= y1 || z0 >= z1) continue;
                // Translate so the shape is local to this cell's block.
                shape = Shapes.or(shape, Shapes.box(x0 - cell.x(), y0 - cell.y(), z0 - cell.z(), x1 - cell.x(), y1 - cell.y(), z1 - cell.z()));
            }
            SHAPES.put(key(cell.x(), cell.y(), cell.z(), facing), shape.optimize());
        }
    }

    private AncientChairStructure() {}

    private static String key(int x, int y, int z, Direction facing) {
        return x + ":" + y + ":" + z + ":" + facing;
    }

    /**
     * Returns an empty shape for any offset outside the 75 cells.
     */
    public static VoxelShape shape(int x, int y, int z, Direction facing) {
        return SHAPES.getOrDefault(key(x, y, z, facing), Shapes.empty());
    }

    /**
     * True only if every cell, root included, is within build height, loaded, inside the world
     * border, replaceable, fluid-free and without a block entity.
     */
    public static boolean fits(Level level, BlockPos root) {
        for (Cell cell : CELLS) {
            BlockPos pos = root.offset(cell.x(), cell.y(), cell.z());
            if (!level.isOutsideBuildHeight(pos)
                && level.hasChunkAt(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && level.getBlockState(pos).canBeReplaced()
                && level.getFluidState(pos).isEmpty()
                && level.getBlockEntity(pos) == null) continue;
            return false;
        }
        return true;
    }

    /**
     * Fills the 74 non-root cells, overwriting whatever is there without a fits() check. X and Z
     * are stored as offset + 2, so −2..2 becomes 0..4.
     */
    public static void assemble(Level level, BlockPos root, Direction facing) {
        for (Cell cell : CELLS) {
            if (cell.x() == 0 && cell.y() == 0 && cell.z() == 0) continue;
            level.setBlock(root.offset(cell.x(), cell.y(), cell.z()), AncientChairRegistration.PART.get()
                .defaultBlockState()
                .setValue(AncientChairPartBlock.FACING, facing)
                .setValue(AncientChairPartBlock.X, cell.x() + 2)
                .setValue(AncientChairPartBlock.Y, cell.y())
                .setValue(AncientChairPartBlock.Z, cell.z() + 2)
                .setValue(AncientChairPartBlock.LARGE, true), Block.UPDATE_ALL);
        }
    }

    /**
     * Skips unloaded chunks and removes only chair parts whose recorded offset leads back to this
     * root, so a neighbouring chair's parts are left standing.
     */
    public static void dismantle(Level level, BlockPos root) {
        for (Cell cell : CELLS) {
            if (cell.x() == 0 && cell.y() == 0 && cell.z() == 0) continue;
            BlockPos pos = root.offset(cell.x(), cell.y(), cell.z());
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (state.is(AncientChairRegistration.PART.get())
                && AncientChairPartBlock.root(pos, state).equals(root))
                level.removeBlock(pos, false);
        }
    }
}
