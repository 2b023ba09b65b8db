/*
 * Holds the client's one in-progress construction preview and its movement step in static fields.
 * start builds the preview from a server packet, and update builds it from explicit values. move
 * and rotateClockwise rebuild it from the current preview. Every rebuild recomputes the
 * world-space block list, bounds and overlap flag against the current level. contextValid and
 * placementValid check it against the player and level; cancel clears it.
 */
package com.welbelix.sgjourney_mobs.client;

import com.welbelix.sgjourney_mobs.construction.ConstructionShape;
import com.welbelix.sgjourney_mobs.items.AsgardConstructionStoneItem;
import com.welbelix.sgjourney_mobs.network.ClientboundOpenConstructionStonePacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public final class ConstructionPreviewClient {
    /**
     * Null when no preview is active; move, rotateClockwise and contextValid all treat null as
     * "nothing to do".
     */
    private static Preview current;
    /**
     * Multiplier applied by move; cycleStep walks it 1 → 5 → 16 → 1, and any other value also
     * returns to 1.
     */
    private static int step = 1;

    private ConstructionPreviewClient() {}

    public static void start(ClientboundOpenConstructionStonePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // The dimension is captured at creation so contextValid can drop the preview once the
        // player is in another level; with no level it stays null, which makes contextValid false.
        var dimension = minecraft.level == null ? null : minecraft.level.dimension();
        current = new Preview(packet.anchor(), ConstructionShape.byName(packet.shape()),
                packet.sizeX(), packet.sizeY(), packet.sizeZ(), packet.hollow(),
                packet.rotation(), packet.material(), dimension);
        // start resets the step to 1, while update keeps whatever step is current.
        step = 1;
    }

    public static void update(BlockPos anchor, ConstructionShape shape, int sizeX, int sizeY, int sizeZ,
                              boolean hollow, int rotation, String material) {
        Minecraft minecraft = Minecraft.getInstance();
        var dimension = minecraft.level == null ? null : minecraft.level.dimension();
        current = new Preview(anchor, shape, sizeX, sizeY, sizeZ, hollow, rotation, material, dimension);
    }

    public static Preview current() {
        return current;
    }

    public static void move(int x, int y, int z) {
        if (current == null) return;
        // With step 5, move(1, 0, -1) shifts the anchor by +5 on x and -5 on z.
        replace(current.anchor().offset(x * step, y * step, z * step), current.rotation());
    }

    public static void rotateClockwise() {
        if (current == null) return;
        // Rotation is passed on unbounded; the Preview constructor folds it with floorMod, so 3 +
        // 1 becomes 0.
        replace(current.anchor(), current.rotation() + 1);
    }

    public static void cycleStep() {
        step = step == 1 ? 5 : step == 5 ? 16 : 1;
    }

    public static int step() {
        return step;
    }

    /**
     * contextValid runs first and guarantees current and player are non-null before they are
     * dereferenced. The anchor's block centre must be within 96 blocks (squared distance ≤ 9216).
     * The bounds must lie inside build height, with max strictly below the top. Only the chunks
     * holding the min and max corners must be loaded.
     */
    public static boolean placementValid() {
        Minecraft minecraft = Minecraft.getInstance();
        return contextValid()
                && minecraft.level != null
                && minecraft.player.distanceToSqr(current.anchor().getX() + 0.5,
                current.anchor().getY() + 0.5, current.anchor().getZ() + 0.5) <= 96.0D * 96.0D
                && current.min().getY() >= minecraft.level.getMinBuildHeight()
                && current.max().getY() < minecraft.level.getMaxBuildHeight()
                && minecraft.level.hasChunkAt(current.min())
                && minecraft.level.hasChunkAt(current.max());
    }

    /**
     * Keeps shape, sizes, hollow flag, material and dimension, but rebuilds the block list, so the
     * overlap flag reflects blocks placed or broken since the last rebuild.
     */
    private static void replace(BlockPos anchor, int rotation) {
        current = new Preview(anchor, current.shape(), current.sizeX(), current.sizeY(), current.sizeZ(),
                current.hollow(), rotation, current.material(), current.dimension());
    }

    public static void cancel() {
        current = null;
        step = 1;
    }

    /**
     * Becomes false when the preview is gone, the level or player is missing, the dimension
     * changed, or neither hand holds an AsgardConstructionStoneItem.
     */
    public static boolean contextValid() {
        Minecraft minecraft = Minecraft.getInstance();
        return current != null
                && minecraft.level != null
                && minecraft.player != null
                && current.dimension() != null
                && current.dimension().equals(minecraft.level.dimension())
                && (minecraft.player.getMainHandItem().getItem() instanceof AsgardConstructionStoneItem
                || minecraft.player.getOffhandItem().getItem() instanceof AsgardConstructionStoneItem);
    }

    /**
     * blocks, min, max and overlapsWorld are derived data; the two private constructors chain so
     * the block list is computed once and then passed on to derive bounds and overlap.
     */
    public record Preview(BlockPos anchor, ConstructionShape shape, int sizeX, int sizeY, int sizeZ,
                          boolean hollow, int rotation, String material, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                          List<BlockPos> blocks, BlockPos min, BlockPos max, boolean overlapsWorld) {
        private Preview(BlockPos anchor, ConstructionShape shape, int sizeX, int sizeY, int sizeZ,
                        boolean hollow, int rotation, String material,
                        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
            this(anchor, shape, clamp(sizeX), clamp(sizeY), clamp(sizeZ), hollow, Math.floorMod(rotation, 4), material,
                    dimension, worldBlocks(anchor, shape, sizeX, sizeY, sizeZ, hollow, rotation));
        }

        private Preview(BlockPos anchor, ConstructionShape shape, int sizeX, int sizeY, int sizeZ,
                        boolean hollow, int rotation, String material,
                        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                        List<BlockPos> blocks) {
            this(anchor, shape, clamp(sizeX), clamp(sizeY), clamp(sizeZ), hollow, Math.floorMod(rotation, 4), material,
                    dimension, blocks, minimum(blocks, anchor), maximum(blocks, anchor), hasOverlap(blocks));
        }

        private static List<BlockPos> worldBlocks(BlockPos anchor, ConstructionShape shape, int x, int y, int z,
                                                  boolean hollow, int rotation) {
            return shape.blocks(x, y, z, hollow, rotation).stream().map(anchor::offset).toList();
        }

        /**
         * Bounds start from the anchor, so the anchor is always inside them, and an empty block
         * list gives min equal to the anchor. Example: anchor (0, 64, 0) with blocks (2, 65, 3)
         * and (4, 66, 1) gives min (0, 64, 0).
         */
        private static BlockPos minimum(List<BlockPos> blocks, BlockPos fallback) {
            int x = fallback.getX(), y = fallback.getY(), z = fallback.getZ();
            for (BlockPos pos : blocks) {
                x = Math.min(x, pos.getX());
                y = Math.min(y, pos.getY());
                z = Math.min(z, pos.getZ());
            }
            return new BlockPos(x, y, z);
        }

        /**
         * Mirror of minimum; the same example gives max (4, 66, 3).
         */
        private static BlockPos maximum(List<BlockPos> blocks, BlockPos fallback) {
            int x = fallback.getX(), y = fallback.getY(), z = fallback.getZ();
            for (BlockPos pos : blocks) {
                x = Math.max(x, pos.getX());
                y = Math.max(y, pos.getY());
                z = Math.max(z, pos.getZ());
            }
            return new BlockPos(x, y, z);
        }

        private static boolean hasOverlap(List<BlockPos> blocks) {
            Minecraft minecraft = Minecraft.getInstance();
            // Without a level, the preview is treated as overlapping, so it renders as blocked.
            if (minecraft.level == null) return true;
            for (BlockPos pos : blocks) {
                // A single non-air block anywhere in the shape flags the whole preview.
                if (!minecraft.level.getBlockState(pos).isAir()) return true;
            }
            return false;
        }

        private static int clamp(int value) {
            // Limits each size to 1..48, e.g. 0 → 1 and 100 → 48.
            return Math.max(1, Math.min(48, value));
        }
    }
}
