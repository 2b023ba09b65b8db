/*
 * Turns the entity markers found in placed dungeon pieces into live entities, either in one call
 * or spread over server ticks through a batch, with a separate path that spawns a single deferred
 * ambush entity. The one-shot and batched paths both work in two phases: first they walk every
 * piece's markers, check each marker's JSON mapping, category, committed marker block and entity
 * type, and build fully configured entities without adding them; only after every marker passes
 * are the entities added to the level, and if one add fails the ones already added are discarded.
 * Every spawned entity carries persistent-data tags for the dungeon id, seed, instance (the first
 * piece's origin packed into a long), marker code and marker position. Yaw comes from the mapping,
 * turned by the piece rotation, or else from a seeded value derived from seed, code and position.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerBlock;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerCategory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Rotation;

public final class DungeonEntityMarkerProcessor {
    /**
     * Keys written into each spawned entity's persistent data; package-private so other classes in
     * this package can read the same tags back.
     */
    static final String TAG_DUNGEON_ID = "sgjourney_mobs_dungeon_id";
    static final String TAG_DUNGEON_SEED = "sgjourney_mobs_dungeon_seed";
    static final String TAG_DUNGEON_INSTANCE = "sgjourney_mobs_dungeon_instance";
    static final String TAG_MARKER_CODE = "sgjourney_mobs_dungeon_marker";
    static final String TAG_MARKER_POS = "sgjourney_mobs_dungeon_marker_pos";

    private DungeonEntityMarkerProcessor() {
    }

    /**
     * Same as the five-argument overload with difficulty 1.
     */
    public static Result spawn(
            ServerLevel level,
            DungeonDefinition definition,
            List<DungeonGenerator.PlacedPiece> placed,
            long seed
    ) {
        return spawn(level, definition, placed, seed, 1);
    }

    /**
     * On any failed check it returns at once with planned set to the number of entities built so
     * far; those built entities were never added to the level, so nothing is left behind in the
     * world.
     */
    public static Result spawn(
            ServerLevel level,
            DungeonDefinition definition,
            List<DungeonGenerator.PlacedPiece> placed,
            long seed,
            int difficulty
    ) {
        // Difficulty is checked before any marker is read.
        DungeonDifficulty.validate(difficulty);
        List<PendingEntity> pending = new ArrayList<>();
        // Overlapping pieces can report a marker at the same world position; only the first one
        // seen is handled, and later duplicates are skipped silently.
        Set<BlockPos> visited = new LinkedHashSet<>();
        // Instance id is the first piece's origin as a packed long, or 0 for an empty list; the
        // cleanup jobs key objective data by the same value.
        long dungeonInstance = placed.isEmpty() ? 0L : placed.get(0).origin().asLong();

        for (DungeonGenerator.PlacedPiece piece : placed) {
            for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(
                    level,
                    piece.blueprint(),
                    piece.origin(),
                    piece.rotation()
            )) {
                // Non-entity markers and entity markers whose category does not spawn immediately
                // are skipped here.
                if (!marker.category().isEntityMarker() || !marker.category().spawnsImmediately()) continue;
                if (!visited.add(marker.worldPos())) continue;

                // A missing, disabled or entity-less mapping fails the whole spawn rather than
                // skipping that marker.
                DungeonDefinition.EntityMarkerDefinition mapping = definition.entityMarker(marker.code());
                if (mapping == null || !mapping.enabled() || mapping.entity() == null) {
                    return Result.failure(pending.size(), "Entity marker " + marker.code()
                            + " has no enabled, valid dungeon JSON mapping.");
                }
                if (mapping.category() != marker.category()) {
                    return Result.failure(pending.size(), "Entity marker " + marker.code()
                            + " category does not match its dungeon JSON section.");
                }
                // The marker block must still stand at the marker's world position with the same
                // code, so entities are only placed for markers that were actually committed to
                // the world.
                if (!(level.getBlockState(marker.worldPos()).getBlock() instanceof DungeonMarkerBlock block)
                        || !block.markerCode().equals(marker.code())) {
                    return Result.failure(pending.size(), "Committed marker " + marker.code()
                            + " is missing at " + marker.worldPos().toShortString() + ".");
                }

                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(mapping.entity()).orElse(null);
                if (type == null) {
                    return Result.failure(pending.size(), "Entity marker " + marker.code()
                            + " references missing entity type " + mapping.entity() + ".");
                }
                Entity entity = type.create(level);
                if (entity == null) {
                    return Result.failure(pending.size(), "Entity type " + mapping.entity()
                            + " could not be created for marker " + marker.code() + ".");
                }

                // Without a configured yaw the angle is derived from seed, code and position, so
                // regenerating gives the same facing. A configured yaw is turned with the piece:
                // 270 under CLOCKWISE_180 gives 450, which wraps to 90.
                float yaw = mapping.yaw() == null
                        ? deterministicYaw(seed, marker.code(), marker.worldPos())
                        : rotateYaw(mapping.yaw().floatValue(), piece.rotation());
                BlockPos pos = marker.worldPos();
                // Centred on the block in x and z, standing at the block's bottom y, with pitch 0.
                entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yaw, 0.0F);
                if (entity instanceof Mob mob) {
                    // Spawn group data is passed as null.
                    mob.finalizeSpawn(
                            level,
                            level.getCurrentDifficultyAt(pos),
                            DungeonJaffaSkins.spawnType(entity),
                            null
                    );
                    // Difficulty scaling is applied only to marker categories that
                    // DungeonDifficulty says scale.
                    if (DungeonDifficulty.scales(marker.category())) {
                        DungeonDifficulty.apply(mob, difficulty);
                    }
                    if (mapping.persistent()) mob.setPersistenceRequired();
                    // A non-null return is an error text that fails the spawn.
                    String error = DungeonPatrolEvents.configure(mob, mapping, pos);
                    if (error != null) {
                        return Result.failure(pending.size(), "Entity marker " + marker.code() + " " + error);
                    }
                } else if (mapping.patrol() != null) {
                    return Result.failure(pending.size(), "Entity marker " + marker.code()
                            + " defines patrol behavior, but entity type " + mapping.entity() + " is not a mob.");
                }
                // A blank name leaves the entity unnamed, and the visibility flag is then not
                // touched.
                if (!mapping.customName().isBlank()) {
                    entity.setCustomName(Component.literal(mapping.customName()));
                    entity.setCustomNameVisible(mapping.customNameVisible());
                }
                entity.getPersistentData().putString(TAG_DUNGEON_ID, definition.id().toString());
                entity.getPersistentData().putLong(TAG_DUNGEON_SEED, seed);
                entity.getPersistentData().putLong(TAG_DUNGEON_INSTANCE, dungeonInstance);
                entity.getPersistentData().putString(TAG_MARKER_CODE, marker.code());
                entity.getPersistentData().putLong(TAG_MARKER_POS, pos.asLong());
                pending.add(new PendingEntity(entity, marker.code(), pos));
            }
        }

        // Second phase: entities join the level only after every marker has passed its checks.
        List<Entity> added = new ArrayList<>(pending.size());
        for (PendingEntity pendingEntity : pending) {
            // If the level refuses one entity, every entity added earlier in this loop is
            // discarded so no partial set stays in the world.
            if (!level.addFreshEntity(pendingEntity.entity())) {
                for (Entity entity : added) entity.discard();
                return Result.failure(pending.size(), "Could not add entity for marker "
                        + pendingEntity.code() + " at " + pendingEntity.pos().toShortString()
                        + "; no marker blocks were cleaned up.");
            }
            added.add(pendingEntity.entity());
        }
        // On success planned and spawned are equal, since every pending entity was added.
        return Result.success(pending.size(), added.size());
    }

    /**
     * Same as the four-argument overload with difficulty 1.
     */
    public static Batch batch(
            DungeonDefinition definition,
            List<DungeonGenerator.PlacedPiece> placed,
            long seed
    ) {
        return batch(definition, placed, seed, 1);
    }

    public static Batch batch(
            DungeonDefinition definition,
            List<DungeonGenerator.PlacedPiece> placed,
            long seed,
            int difficulty
    ) {
        // The piece list is copied so later changes by the caller do not affect a running batch;
        // difficulty is stored as returned by validate.
        return new Batch(definition, List.copyOf(placed), seed, DungeonDifficulty.validate(difficulty));
    }

    /**
     * Does the same work as spawn but resumes across calls to tick, keeping its position in
     * pieceIndex and spawnIndex; once result is set, further ticks do nothing.
     */
    public static final class Batch {
        private final DungeonDefinition definition;
        private final List<DungeonGenerator.PlacedPiece> pieces;
        private final long seed;
        private final int difficulty;
        private final long dungeonInstance;
        private final List<PendingEntity> pending = new ArrayList<>();
        private final List<Entity> added = new ArrayList<>();
        private final Set<BlockPos> visited = new LinkedHashSet<>();
        /**
         * Count of pieces whose markers have been scanned, including the one whose check failed.
         */
        private int pieceIndex;
        /**
         * Count of pending entities offered to the level so far.
         */
        private int spawnIndex;
        /**
         * Null while work remains; set exactly once, to success or failure.
         */
        private Result result;

        private Batch(
                DungeonDefinition definition,
                List<DungeonGenerator.PlacedPiece> pieces,
                long seed,
                int difficulty
        ) {
            this.definition = definition;
            this.pieces = pieces;
            this.seed = seed;
            this.difficulty = difficulty;
            this.dungeonInstance = pieces.isEmpty() ? 0L : pieces.get(0).origin().asLong();
        }

        /**
         * The deadline is checked only between pieces, so a piece that has started is scanned to
         * its end even if time runs out; a slow piece can overrun the budget.
         */
        public void tick(ServerLevel level, long deadlineNanos) {
            if (result != null) return;
            while (pieceIndex < pieces.size() && System.nanoTime() < deadlineNanos) {
                DungeonGenerator.PlacedPiece piece = pieces.get(pieceIndex++);
                for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(
                        level,
                        piece.blueprint(),
                        piece.origin(),
                        piece.rotation()
                )) {
                    if (!marker.category().isEntityMarker() || !marker.category().spawnsImmediately()) continue;
                    if (!visited.add(marker.worldPos())) continue;
                    DungeonDefinition.EntityMarkerDefinition mapping = definition.entityMarker(marker.code());
                    if (mapping == null || !mapping.enabled() || mapping.entity() == null) {
                        result = Result.failure(pending.size(), "Entity marker " + marker.code()
                                + " has no enabled, valid dungeon JSON mapping.");
                        return;
                    }
                    if (mapping.category() != marker.category()) {
                        result = Result.failure(pending.size(), "Entity marker " + marker.code()
                                + " has an incompatible category.");
                        return;
                    }
                    if (!(level.getBlockState(marker.worldPos()).getBlock() instanceof DungeonMarkerBlock block)
                            || !block.markerCode().equals(marker.code())) {
                        result = Result.failure(pending.size(), "Committed marker " + marker.code()
                                + " is missing at " + marker.worldPos().toShortString() + ".");
                        return;
                    }
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(mapping.entity()).orElse(null);
                    // An unknown type and a type that fails to create share one failure message
                    // here.
                    Entity entity = type == null ? null : type.create(level);
                    if (entity == null) {
                        result = Result.failure(pending.size(), "Entity type " + mapping.entity()
                                + " could not be created for marker " + marker.code() + ".");
                        return;
                    }
                    BlockPos pos = marker.worldPos();
                    float yaw = mapping.yaw() == null
                            ? deterministicYaw(seed, marker.code(), pos)
                            : rotateYaw(mapping.yaw().floatValue(), piece.rotation());
                    entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yaw, 0.0F);
                    if (entity instanceof Mob mob) {
                        mob.finalizeSpawn(
                                level,
                                level.getCurrentDifficultyAt(pos),
                                DungeonJaffaSkins.spawnType(entity),
                                null
                        );
                        if (DungeonDifficulty.scales(marker.category())) {
                            DungeonDifficulty.apply(mob, difficulty);
                        }
                        if (mapping.persistent()) mob.setPersistenceRequired();
                        String error = DungeonPatrolEvents.configure(mob, mapping, pos);
                        if (error != null) {
                            result = Result.failure(pending.size(), "Entity marker " + marker.code() + " " + error);
                            return;
                        }
                    } else if (mapping.patrol() != null) {
                        result = Result.failure(pending.size(), "Entity marker " + marker.code()
                                + " defines patrol behavior for a non-mob entity.");
                        return;
                    }
                    if (!mapping.customName().isBlank()) {
                        entity.setCustomName(Component.literal(mapping.customName()));
                        entity.setCustomNameVisible(mapping.customNameVisible());
                    }
                    entity.getPersistentData().putString(TAG_DUNGEON_ID, definition.id().toString());
                    entity.getPersistentData().putLong(TAG_DUNGEON_SEED, seed);
                    entity.getPersistentData().putLong(TAG_DUNGEON_INSTANCE, dungeonInstance);
                    entity.getPersistentData().putString(TAG_MARKER_CODE, marker.code());
                    entity.getPersistentData().putLong(TAG_MARKER_POS, pos.asLong());
                    pending.add(new PendingEntity(entity, marker.code(), pos));
                }
            }
            // Spawning waits until all pieces are scanned; if time is left in the same tick it
            // begins at once.
            if (pieceIndex < pieces.size()) return;
            // In this loop the deadline is checked before each entity, so adding can stop partway
            // and resume next tick.
            while (spawnIndex < pending.size() && System.nanoTime() < deadlineNanos) {
                PendingEntity pendingEntity = pending.get(spawnIndex++);
                if (!level.addFreshEntity(pendingEntity.entity())) {
                    // Entities added in earlier ticks are discarded too, since added holds every
                    // entity this batch has added.
                    for (Entity entity : added) entity.discard();
                    result = Result.failure(pending.size(), "Could not add entity for marker "
                            + pendingEntity.code() + " at " + pendingEntity.pos().toShortString() + ".");
                    return;
                }
                added.add(pendingEntity.entity());
            }
            // With no pending entities this reports success with 0 planned and 0 spawned on the
            // first tick that finishes the scan.
            if (spawnIndex >= pending.size()) {
                result = Result.success(pending.size(), added.size());
            }
        }

        public boolean done() {
            return result != null;
        }

        public Result result() {
            return result;
        }

        public int completedPieces() {
            return pieceIndex;
        }

        public int totalPieces() {
            return pieces.size();
        }

        public int spawned() {
            return added.size();
        }

        public int planned() {
            return pending.size();
        }
    }

    /**
     * The seed, the packed position and the code's hash times a fixed constant are combined with
     * XOR to seed a fresh RandomSource; nextFloat lies in [0, 1), so the yaw lies in [0, 360).
     */
    private static float deterministicYaw(long seed, String code, BlockPos pos) {
        long mixed = seed ^ pos.asLong() ^ ((long) code.hashCode() * -7046029254386353131L);
        return RandomSource.create(mixed).nextFloat() * 360.0F;
    }

    /**
     * Adds the piece rotation in degrees and wraps into [0, 360). Java's % keeps the sign, so the
     * negative case is lifted: -90 under COUNTERCLOCKWISE_90 gives -180, then 180.
     */
    private static float rotateYaw(float yaw, Rotation rotation) {
        float rotated = yaw + switch (rotation) {
            case NONE -> 0.0F;
            case CLOCKWISE_90 -> 90.0F;
            case CLOCKWISE_180 -> 180.0F;
            case COUNTERCLOCKWISE_90 -> -90.0F;
        };
        rotated %= 360.0F;
        return rotated < 0.0F ? rotated + 360.0F : rotated;
    }

    /** Spawns one deferred ambush entity for the given marker. */
    public static boolean spawnDeferred(
            ServerLevel level,
            DungeonDefinition definition,
            DungeonDefinition.EntityMarkerDefinition mapping,
            String code,
            BlockPos pos,
            long seed,
            long dungeonInstance,
            int difficulty
    ) {
        // Returns false without spawning for a missing, disabled, non-AMBUSH or entity-less
        // mapping; unlike the batch path it does not check for a marker block.
        if (mapping == null || !mapping.enabled()
                || mapping.category() != DungeonMarkerCategory.AMBUSH
                || mapping.entity() == null) return false;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(mapping.entity()).orElse(null);
        Entity entity = type == null ? null : type.create(level);
        if (entity == null) return false;

        // A configured yaw is used as given here, with no rotation added.
        float yaw = mapping.yaw() == null ? deterministicYaw(seed, code, pos) : mapping.yaw().floatValue();
        entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yaw, 0.0F);
        if (entity instanceof Mob mob) {
            mob.finalizeSpawn(
                    level,
                    level.getCurrentDifficultyAt(pos),
                    DungeonJaffaSkins.spawnType(entity),
                    null
            );
            // Scaling applies to every mob here, and difficulty is raised to at least 1, so 0 or a
            // negative value acts as 1.
            DungeonDifficulty.apply(mob, Math.max(1, difficulty));
            if (mapping.persistent()) mob.setPersistenceRequired();
        }
        if (!mapping.customName().isBlank()) {
            entity.setCustomName(Component.literal(mapping.customName()));
            entity.setCustomNameVisible(mapping.customNameVisible());
        }
        entity.getPersistentData().putString(TAG_DUNGEON_ID, definition.id().toString());
        entity.getPersistentData().putLong(TAG_DUNGEON_SEED, seed);
        entity.getPersistentData().putLong(TAG_DUNGEON_INSTANCE, dungeonInstance);
        entity.getPersistentData().putString(TAG_MARKER_CODE, code);
        entity.getPersistentData().putLong(TAG_MARKER_POS, pos.asLong());
        // The return value is whatever addFreshEntity reports.
        return level.addFreshEntity(entity);
    }

    /**
     * An entity that is built and tagged but not yet added, with its marker code and position kept
     * for failure messages.
     */
    private record PendingEntity(
            Entity entity,
            String code,
            BlockPos pos
    ) {
    }

    /**
     * planned is the number of entities built when the result was made; spawned is always 0 for a
     * failure.
     */
    public record Result(
            boolean success,
            int planned,
            int spawned,
            String message
    ) {
        static Result success(int planned, int spawned) {
            return new Result(true, planned, spawned,
                    "Spawned " + spawned + " dungeon marker entity/entities.");
        }

        static Result failure(int planned, String message) {
            return new Result(false, planned, 0, message);
        }
    }
}
