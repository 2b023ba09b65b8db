/*
 * Rules for the two endless dungeon modes: difficulty growth per stage, a configure step, and a
 * layout check. configure marks a definition with the endless_opposite_sides flag and raises its
 * minimum end path depth. accepts reads that flag and tests whether the generator's placed pieces
 * put the arrival and exit on opposite sides. Definitions without the flag pass accepts for any
 * layout.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.google.gson.JsonObject;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class DungeonEndlessRules {
    public static final String FIXED = "sgjourney_mobs:endless_fixed";
    public static final String INCREASING = "sgjourney_mobs:endless_increasing";

    private DungeonEndlessRules() {
    }

    public static boolean isEndless(String id) {
        return FIXED.equals(id) || INCREASING.equals(id);
    }

    // When increasing, difficulty rises by one every five stages, capped at the maximum level.
    public static int difficulty(int initial, boolean increasing, long stage) {
        // For example, initial 3 at stage 11 adds (11 - 1) / 5 = 2, giving 5. Stages 1 to 5 add
        // nothing, and stages of 0 or below are clamped so they add nothing either.
        long increase = increasing ? Math.max(0L, stage - 1L) / 5L : 0L;
        return (int) Math.min(DungeonDifficulty.MAX_LEVEL, initial + increase);
    }

    /**
     * Adds the opposite-sides flag and sets generation.end_path_min_depth to at least 8. If the
     * generation object is missing or is not an object, a new one is created. A fresh definition
     * is then parsed from the modified JSON under the same id. For example, a depth of 5 becomes
     * 8, while 12 stays 12.
     */
    public static DungeonDefinition configure(DungeonDefinition original) {
        JsonObject data = original.source();
        data.addProperty("endless_opposite_sides", true);
        JsonObject generation = data.has("generation") && data.get("generation").isJsonObject()
                ? data.getAsJsonObject("generation")
                : new JsonObject();
        data.add("generation", generation);
        generation.addProperty(
                "end_path_min_depth",
                Math.max(8, original.generation().endPathMinDepth()));
        return DungeonDefinition.parse(original.id(), data);
    }

    // True when the two coordinates sit in opposite outer quarters of a span at least 16 blocks wide.
    static boolean opposite(double first, double second, double low, double high) {
        // For low 0 and high 40 the span is 40, so the outer quarters are at or below 10 and at or
        // above 30. The pair 5 and 35 passes, and 5 and 25 does not.
        double span = high - low;
        return span >= 16.0D && ((first <= low + span * .25D && second >= high - span * .25D)
                || (second <= low + span * .25D && first >= high - span * .25D));
    }

    /**
     * Collects the world positions of AR01 arrival markers and EX01 exit markers from every placed
     * piece, together with the X and Z extent of all piece boxes. The layout fails when either
     * marker list is empty.
     */
    static boolean accepts(ServerLevel level, DungeonDefinition dungeon, List<DungeonGenerator.PlacedPiece> placed) {
        JsonObject data = dungeon.source();
        if (!data.has("endless_opposite_sides") || !data.get("endless_opposite_sides").getAsBoolean()) {
            return true;
        }
        List<BlockPos> arrivals = new ArrayList<>();
        List<BlockPos> exits = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (DungeonGenerator.PlacedPiece piece : placed) {
            minX = Math.min(minX, piece.box().minX());
            maxX = Math.max(maxX, piece.box().maxX());
            minZ = Math.min(minZ, piece.box().minZ());
            maxZ = Math.max(maxZ, piece.box().maxZ());
            for (DungeonBlueprintCatalog.BlueprintMarker marker : DungeonBlueprintCatalog.markers(
                    level, piece.blueprint(), piece.origin(), piece.rotation())) {
                if (marker.category() == DungeonMarkerCategory.ARRIVAL && marker.code().equals("AR01")) {
                    arrivals.add(marker.worldPos());
                }
                if (marker.category() == DungeonMarkerCategory.EXIT && marker.code().equals("EX01")) {
                    exits.add(marker.worldPos());
                }
            }
        }
        if (arrivals.isEmpty() || exits.isEmpty()) {
            return false;
        }
        // Every arrival/exit pair must be on opposite sides along the same axis.
        boolean x = true;
        boolean z = true;
        for (BlockPos arrival : arrivals) {
            for (BlockPos exit : exits) {
                x &= opposite(arrival.getX(), exit.getX(), minX, maxX);
                z &= opposite(arrival.getZ(), exit.getZ(), minZ, maxZ);
            }
        }
        // Passing on one axis is enough. For example, an arrival at X 5 and an exit at X 35 in a
        // 0..40 box is accepted even when their Z values match.
        return x || z;
    }
}
