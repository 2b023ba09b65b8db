/*
 * After a dungeon is generated, gives it a 1-in-20 chance of a Gamekeeper at a random open floor
 * cell inside one of its pieces, configured with bounds that span the whole dungeon. safeFloor
 * defines an open floor cell, and pile reuses it to drop gold piles near a point; the entity calls
 * pile while fleeing and on death.
 */
package com.welbelix.sgjourney_mobs.gamekeeper;

import com.welbelix.sgjourney_mobs.ModBlocks;
import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.dungeon.DungeonGenerator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

public final class GamekeeperEncounter {
    private GamekeeperEncounter() {
    }

    public static void generated(ServerLevel level, List<DungeonGenerator.PlacedPiece> pieces) {
        // nextInt(20) != 0 skips 19 times in 20; an empty list returns before pieces.get or
        // nextInt(0) could fail.
        if (pieces.isEmpty() || level.random.nextInt(20) != 0) {
            return;
        }

        // Up to 1024 random tries; if none finds an open floor, no Gamekeeper spawns and nothing
        // is reported.
        for (int attempt = 0; attempt < 1024; attempt++) {
            // Choosing a piece first and then a cell in its box gives small pieces the same chance
            // as large ones.
            BoundingBox box = pieces.get(level.random.nextInt(pieces.size())).box();
            BlockPos position = new BlockPos(
                    box.minX() + level.random.nextInt(box.getXSpan()),
                    box.minY() + level.random.nextInt(box.getYSpan()),
                    box.minZ() + level.random.nextInt(box.getZSpan())
            );

            // Needs safeFloor plus an empty collision column: the cell shrunk by 0.2 on each side,
            // then stretched one block upward.
            if (!safeFloor(level, position) || !level.noCollision(new AABB(position).deflate(0.2).expandTowards(0, 1, 0))) {
                continue;
            }

            GamekeeperEntity keeper = ModEntities.GAMEKEEPER.get().create(level);
            // create returns null when the type cannot be created in this level; the spawn is then
            // abandoned rather than retried.
            if (keeper == null) {
                return;
            }

            keeper.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, 0, 0);
            // Persistence stops it despawning while no player is near.
            keeper.setPersistenceRequired();
            // x and z bounds are the union of every piece's box, while y runs from the chosen
            // floor up to the highest piece top; pieces spanning x 0..15 and 20..40 give 0..40.
            int minX = pieces.stream().mapToInt(p -> p.box().minX()).min().orElse(position.getX());
            int maxX = pieces.stream().mapToInt(p -> p.box().maxX()).max().orElse(position.getX());
            int minZ = pieces.stream().mapToInt(p -> p.box().minZ()).min().orElse(position.getZ());
            int maxZ = pieces.stream().mapToInt(p -> p.box().maxZ()).max().orElse(position.getZ());
            int maxY = pieces.stream().mapToInt(p -> p.box().maxY()).max().orElse(position.getY());
            keeper.configure(new BlockPos(minX, position.getY(), minZ), new BlockPos(maxX, maxY, maxZ));
            level.addFreshEntity(keeper);
            return;
        }
    }

    /**
     * Air at the cell and the cell above, plus a block below that has a sturdy upward face and no
     * block entity.
     */
    public static boolean safeFloor(ServerLevel level, BlockPos position) {
        return level.getBlockState(position).isAir()
                && level.getBlockState(position.above()).isAir()
                && level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP)
                && level.getBlockEntity(position.below()) == null;
    }

    /** Places one gold pile on a safe floor near the center, away from any block entity. */
    public static boolean pile(ServerLevel level, BlockPos center) {
        // Up to 24 tries at the center's height within a 7x7 square, since nextInt(7) - 3 ranges
        // -3..3; returns false when all fail.
        for (int i = 0; i < 24; i++) {
            BlockPos candidate = center.offset(level.random.nextInt(7) - 3, 0, level.random.nextInt(7) - 3);
            if (!safeFloor(level, candidate)) {
                continue;
            }

            boolean technical = false;
            // Rejects a candidate with any block entity in the surrounding 3x3x3 cube, so piles
            // never land next to one.
            for (BlockPos near : BlockPos.betweenClosed(candidate.offset(-1, -1, -1), candidate.offset(1, 1, 1))) {
                if (level.getBlockEntity(near) != null) {
                    technical = true;
                    break;
                }
            }
            if (!technical) {
                // UPDATE_ALL notifies neighbours and sends the change to clients.
                level.setBlock(candidate, ModBlocks.GOLD_PILE.get().defaultBlockState(), Block.UPDATE_ALL);
                return true;
            }
        }
        return false;
    }
}
