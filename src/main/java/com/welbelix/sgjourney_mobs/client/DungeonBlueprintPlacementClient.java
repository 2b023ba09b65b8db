/*
 * Keeps the client's single blueprint placement preview in a static field and exposes the geometry
 * the placement screens and controls need. A server packet starts a preview, which replaces any
 * earlier one and opens the placement screen. Input code then moves, rotates or mirrors the
 * Placement, and cancel clears it. Placement maps each structure-local position to a world
 * position: it mirrors first, then rotates about the local origin, then adds the origin. It
 * derives world bounds from the box corners and caches a clear, overlap or invalid verdict that
 * every geometry change discards.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.client.screen.DungeonBlueprintPlacementScreen;
import com.welbelix.sgjourney_mobs.items.DungeonBlueprintWandItem;
import com.welbelix.sgjourney_mobs.network.ClientboundStartDungeonBlueprintPlacementPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public final class DungeonBlueprintPlacementClient {
    /**
     * Null means no preview is active. start replaces it as a whole, and cancel clears it.
     */
    private static Placement current;

    private DungeonBlueprintPlacementClient() {
    }

    /**
     * Any earlier preview is dropped along with its rotation, mirror and step settings, and the
     * dimension is captured from whatever level is loaded right now.
     */
    public static void start(ClientboundStartDungeonBlueprintPlacementPacket packet) {
        current = new Placement(
                packet.structureName(),
                packet.origin(),
                packet.sizeX(),
                packet.sizeY(),
                packet.sizeZ(),
                packet.blocks());
        Minecraft.getInstance().setScreen(new DungeonBlueprintPlacementScreen());
    }

    public static Placement current() {
        return current;
    }

    public static void cancel() {
        current = null;
    }

    /**
     * The controls cancel the preview when this is false. A preview therefore ends if the player
     * changes dimension, holds no blueprint wand in either hand, or was started with no level
     * loaded.
     */
    public static boolean placementContextIsValid() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null
                && minecraft.level != null
                && current != null
                && current.dimension != null
                && current.dimension.equals(minecraft.level.dimension())
                && (minecraft.player.getMainHandItem().getItem() instanceof DungeonBlueprintWandItem
                        || minecraft.player.getOffhandItem().getItem() instanceof DungeonBlueprintWandItem);
    }

    /**
     * CLEAR means every listed block lands on air. OVERLAP means at least one lands on a non-air
     * block. INVALID means there is no level, the bounds leave the build height, or a corner chunk
     * is not loaded.
     */
    public enum PreviewStatus {
        CLEAR,
        OVERLAP,
        INVALID
    }

    /**
     * Both corners are inclusive world positions.
     */
    public record Bounds(BlockPos min, BlockPos max) {
    }

    public static final class Placement {
        private final String structureName;
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;
        /**
         * These are the structure-local positions checked for overlap, held as an unmodifiable
         * copy.
         */
        private final List<BlockPos> blocks;
        /**
         * This is null when no level existed at construction, and placementContextIsValid then
         * always fails.
         */
        private final ResourceKey<Level> dimension;
        private BlockPos origin;
        /**
         * Counts clockwise quarter turns in the range 0 to 3; bitmasking in rotateClockwise keeps
         * it there.
         */
        private int rotation;
        /**
         * 0 is off, 1 negates local X and 2 negates local Z; it stays in the range 0 to 2.
         */
        private int mirror;
        /**
         * Multiplier applied by move, cycled 1, 5, 16 and back to 1.
         */
        private int step = 1;
        private boolean includeAir = true;
        private boolean showBlocks = true;
        /**
         * Null forces status to recompute, and only move, rotate and mirror reset it. The cached
         * verdict reflects the world as it stood when status last ran, so block changes since then
         * are not seen.
         */
        private PreviewStatus cachedStatus;

        private Placement(
                String structureName,
                BlockPos origin,
                int sizeX,
                int sizeY,
                int sizeZ,
                List<BlockPos> blocks) {
            this.structureName = structureName;
            this.origin = origin;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            // The copy keeps later changes to the packet's list from reaching the preview.
            this.blocks = List.copyOf(blocks);
            Minecraft minecraft = Minecraft.getInstance();
            this.dimension = minecraft.level == null ? null : minecraft.level.dimension();
        }

        public void move(int x, int y, int z) {
            // Offsets are in world axes, not rotated ones. For example, step 5 with move(1, 0, -1)
            // shifts the origin by (5, 0, -5).
            origin = origin.offset(x * step, y * step, z * step);
            cachedStatus = null;
        }

        public void rotateClockwise() {
            Bounds oldBounds = bounds();
            // Masking with 3 wraps 3 back to 0, the same as modulo 4 for these non-negative
            // values.
            rotation = (rotation + 1) & 3;
            // Re-centring after the turn makes the footprint spin in place rather than swing
            // around the origin corner.
            preserveHorizontalCenter(oldBounds);
            cachedStatus = null;
        }

        public void cycleMirror() {
            Bounds oldBounds = bounds();
            mirror = (mirror + 1) % 3;
            preserveHorizontalCenter(oldBounds);
            cachedStatus = null;
        }

        // Centers are kept doubled (min + max) so odd sizes need no rounding until the final shift.
        private void preserveHorizontalCenter(Bounds oldBounds) {
            // Example: sizeX 4 and sizeZ 2 at origin 0 span x 0..3 and z 0..1, giving doubled
            // centres 3 and 1. After one turn they span x -1..0 and z 0..3, giving -1 and 3. The
            // shift is floorDiv(4, 2) = 2 on x and floorDiv(-2, 2) = -1 on z, which restores
            // doubled centres of 3 and 1. floorDiv rounds odd differences toward negative
            // infinity.
            Bounds newBounds = bounds();
            int oldCenterX2 = oldBounds.min().getX() + oldBounds.max().getX();
            int oldCenterZ2 = oldBounds.min().getZ() + oldBounds.max().getZ();
            int newCenterX2 = newBounds.min().getX() + newBounds.max().getX();
            int newCenterZ2 = newBounds.min().getZ() + newBounds.max().getZ();
            origin = origin.offset(
                    Math.floorDiv(oldCenterX2 - newCenterX2, 2),
                    0,
                    Math.floorDiv(oldCenterZ2 - newCenterZ2, 2));
        }

        public void cycleStep() {
            // Changing the step leaves the cached status alone because it moves nothing by itself.
            step = step == 1 ? 5 : step == 5 ? 16 : 1;
        }

        public void toggleAir() {
            includeAir = !includeAir;
        }

        public void toggleBlocks() {
            showBlocks = !showBlocks;
        }

        /**
         * Y is never changed. Example: mirror 1 with rotation 1 maps (2, 0, 3) to x = -2, then to
         * (-3, 0, -2).
         */
        public BlockPos transform(BlockPos local) {
            int x = local.getX();
            int z = local.getZ();
            if (mirror == 1) {
                x = -x;
            } else if (mirror == 2) {
                z = -z;
            }
            final int transformedX;
            final int transformedZ;
            switch (rotation) {
                // One clockwise quarter turn seen from above: +X (east) goes to +Z (south).
                case 1 -> {
                    transformedX = -z;
                    transformedZ = x;
                }
                case 2 -> {
                    transformedX = -x;
                    transformedZ = -z;
                }
                case 3 -> {
                    transformedX = z;
                    transformedZ = -x;
                }
                // Rotation 0 and any value outside 1 to 3 leave the position unchanged.
                default -> {
                    transformedX = x;
                    transformedZ = z;
                }
            }
            return new BlockPos(transformedX, local.getY(), transformedZ);
        }

        public BlockPos worldPos(BlockPos local) {
            BlockPos transformed = transform(local);
            return origin.offset(transformed.getX(), transformed.getY(), transformed.getZ());
        }

        /**
         * Only the eight corners of the local box from 0 to size-1 are transformed. Mirroring and
         * rotation keep the box axis-aligned, so those corners hold the exact extremes.
         */
        public Bounds bounds() {
            int[] xs = new int[] { 0, sizeX - 1 };
            int[] ys = new int[] { 0, sizeY - 1 };
            int[] zs = new int[] { 0, sizeZ - 1 };
            BlockPos min = null;
            BlockPos max = null;
            for (int x : xs) {
                for (int y : ys) {
                    for (int z : zs) {
                        BlockPos world = worldPos(new BlockPos(x, y, z));
                        min = min == null ? world : new BlockPos(
                                Math.min(min.getX(), world.getX()),
                                Math.min(min.getY(), world.getY()),
                                Math.min(min.getZ(), world.getZ()));
                        max = max == null ? world : new BlockPos(
                                Math.max(max.getX(), world.getX()),
                                Math.max(max.getY(), world.getY()),
                                Math.max(max.getZ(), world.getZ()));
                    }
                }
            }
            return new Bounds(min, max);
        }

        /**
         * A missing level returns INVALID without caching it, so the check runs again once a level
         * exists. Any other result is cached until the next geometry change.
         */
        public PreviewStatus status() {
            if (cachedStatus != null) {
                return cachedStatus;
            }
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) {
                return PreviewStatus.INVALID;
            }
            Bounds bounds = bounds();
            // The maximum build height is exclusive, hence >=. Only the chunks holding the two
            // corner positions are tested for being loaded.
            if (bounds.min().getY() < minecraft.level.getMinBuildHeight()
                    || bounds.max().getY() >= minecraft.level.getMaxBuildHeight()
                    || !minecraft.level.hasChunkAt(bounds.min())
                    || !minecraft.level.hasChunkAt(bounds.max())) {
                cachedStatus = PreviewStatus.INVALID;
                return cachedStatus;
            }
            for (BlockPos block : blocks) {
                // The scan stops at the first non-air hit, and only listed blocks are checked, not
                // every cell of the bounds.
                if (!minecraft.level.getBlockState(worldPos(block)).isAir()) {
                    cachedStatus = PreviewStatus.OVERLAP;
                    return cachedStatus;
                }
            }
            cachedStatus = PreviewStatus.CLEAR;
            return cachedStatus;
        }

        public String structureName() {
            return structureName;
        }

        public BlockPos origin() {
            return origin;
        }

        public int rotationIndex() {
            return rotation;
        }

        public int mirrorIndex() {
            return mirror;
        }

        public int step() {
            return step;
        }

        public boolean includeAir() {
            return includeAir;
        }

        public boolean showBlocks() {
            return showBlocks;
        }

        public List<BlockPos> blocks() {
            return blocks;
        }

        public String rotationName() {
            return switch (rotation) {
                case 1 -> "90°";
                case 2 -> "180°";
                case 3 -> "270°";
                default -> "0°";
            };
        }

        public String mirrorName() {
            return switch (mirror) {
                case 1 -> "X";
                case 2 -> "Z";
                default -> "Off";
            };
        }

        /**
         * Index 3 maps to COUNTERCLOCKWISE_90, which is the same as 270 degrees clockwise, so it
         * matches transform's third case.
         */
        public Rotation rotation() {
            return switch (rotation) {
                case 1 -> Rotation.CLOCKWISE_90;
                case 2 -> Rotation.CLOCKWISE_180;
                case 3 -> Rotation.COUNTERCLOCKWISE_90;
                default -> Rotation.NONE;
            };
        }

        public Mirror mirror() {
            // Each constant is paired with the axis transform negates: index 1 negates X and maps
            // to FRONT_BACK, and index 2 negates Z and maps to LEFT_RIGHT.
            return switch (mirror) {
                case 1 -> Mirror.FRONT_BACK;
                case 2 -> Mirror.LEFT_RIGHT;
                default -> Mirror.NONE;
            };
        }
    }
}
