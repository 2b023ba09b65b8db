/*
 * Lists every kind of dungeon marker with its registry base id, short code prefix, number of
 * numbered slots, display name and a colour label. The index helpers build a registry id, marker
 * code or item name for one slot, each first checking that the index lies in 1..count. A category
 * with a count of 1 gets no numeric suffix at all. The predicates group categories into entity
 * spawners and loot containers, and registration uses them to pick the block class.
 */
package com.welbelix.sgjourney_mobs.dungeon.markers;

public enum DungeonMarkerCategory {
    /**
     * MOB has 50 slots, giving ids dungeon_mob_marker_01 through dungeon_mob_marker_50 and codes
     * M01 through M50.
     */
    MOB("dungeon_mob_marker", "M", 50, "Mob Marker", "Red Concrete"),
    ELITE("dungeon_elite_marker", "E", 25, "Elite Marker", "Black Concrete"),
    PATROL("dungeon_patrol_marker", "P", 25, "Patrol Marker", "Yellow Concrete"),
    AMBUSH("dungeon_ambush_marker", "A", 25, "Ambush Marker", "Brown Concrete"),
    NPC("dungeon_npc_marker", "N", 25, "NPC Marker", "Blue Concrete"),
    STORY_CHARACTER("dungeon_story_character_marker", "C", 25, "Story Character Marker", "Purple Concrete"),
    BOSS("dungeon_boss_marker", "B", 10, "Boss Marker", "Magenta Concrete"),
    COMMON_LOOT("dungeon_common_loot_marker", "LC", 25, "Common Loot Marker", "Gray Concrete"),
    UNCOMMON_LOOT("dungeon_uncommon_loot_marker", "LU", 25, "Uncommon Loot Marker", "Green Concrete"),
    RARE_LOOT("dungeon_rare_loot_marker", "LR", 25, "Rare Loot Marker", "Blue Concrete"),
    LEGENDARY_LOOT("dungeon_legendary_loot_marker", "LL", 25, "Legendary Loot Marker", "Gold Block"),
    MYTHIC_LOOT("dungeon_mythic_loot_marker", "LM", 25, "Mythic Loot Marker", "Purple and Red"),
    OBJECTIVE_LOOT("dungeon_objective_loot_marker", "LO", 10, "Objective Loot Marker", "White Concrete"),
    /**
     * The only single-slot category, so its id is plain dungeon_loot_trap_modifier and its code is
     * plain LT.
     */
    LOOT_TRAP_MODIFIER("dungeon_loot_trap_modifier", "LT", 1, "Loot Trap Modifier", "Redstone Torch"),
    CONNECTION("dungeon_connection_marker", "CN", 25, "Connection Marker", "Lime Concrete"),
    ROOM_ENTRY("dungeon_room_entry_marker", "RE", 25, "Room Entry Trigger Marker", "Light Gray Concrete"),
    TRANSMISSION("dungeon_transmission_marker", "TX", 25, "Transmission Marker", "Lapis Block"),
    OBJECTIVE("dungeon_objective_marker", "O", 25, "Objective Marker", "Diamond Block"),
    CONTROLLED_DOOR("dungeon_controlled_door_marker", "D", 25, "Controlled Door Marker", "Gray Concrete"),
    HAZARD("dungeon_hazard_marker", "H", 25, "Hazard Marker", "Pink Concrete"),
    ARRIVAL("dungeon_arrival_marker", "AR", 10, "Arrival Marker", "Iron Block"),
    EXIT("dungeon_exit_marker", "EX", 10, "Exit Marker", "Gold Block"),
    TRANSPORT("dungeon_transport_marker", "TR", 10, "Transport Marker", "Gold Block"),
    COMPLETION("dungeon_completion_marker", "CP", 10, "Completion Marker", "Gold Block");

    private final String baseId;
    private final String codePrefix;
    private final int count;
    private final String displayName;
    /**
     * Stored only for the legacyColor() getter; nothing else in this enum reads it.
     */
    private final String legacyColor;

    DungeonMarkerCategory(String baseId, String codePrefix, int count, String displayName, String legacyColor) {
        this.baseId = baseId;
        this.codePrefix = codePrefix;
        this.count = count;
        this.displayName = displayName;
        this.legacyColor = legacyColor;
    }

    public String baseId() {
        return baseId;
    }

    public String codePrefix() {
        return codePrefix;
    }

    public int count() {
        return count;
    }

    public String displayName() {
        return displayName;
    }

    public String legacyColor() {
        return legacyColor;
    }

    /**
     * True for exactly seven categories, from MOB through BOSS.
     */
    public boolean isEntityMarker() {
        return switch (this) {
            case MOB, ELITE, PATROL, AMBUSH, NPC, STORY_CHARACTER, BOSS -> true;
            default -> false;
        };
    }

    public boolean spawnsImmediately() {
        // AMBUSH is an entity marker but is excluded here, so it is the one entity category that
        // does not spawn immediately.
        return isEntityMarker() && this != AMBUSH;
    }

    /**
     * LOOT_TRAP_MODIFIER is not a loot marker here, so it is registered as a plain marker block
     * without a facing.
     */
    public boolean isLootMarker() {
        return switch (this) {
            case COMMON_LOOT, UNCOMMON_LOOT, RARE_LOOT, LEGENDARY_LOOT, MYTHIC_LOOT, OBJECTIVE_LOOT -> true;
            default -> false;
        };
    }

    public String registryId(int index) {
        validate(index);
        // %02d pads to two digits, e.g. index 7 gives dungeon_elite_marker_07; every count is at
        // most 50, so the suffix never grows past two digits.
        return count == 1 ? baseId : baseId + "_" + String.format("%02d", index);
    }

    public String markerCode(int index) {
        validate(index);
        return count == 1 ? codePrefix : codePrefix + String.format("%02d", index);
    }

    public String itemName(int index) {
        validate(index);
        return count == 1 ? displayName : displayName + " " + String.format("%02d", index);
    }

    private void validate(int index) {
        // Rejects 0 and anything above the category's count, e.g. BOSS index 11 throws
        // IllegalArgumentException.
        if (index < 1 || index > count) {
            throw new IllegalArgumentException("Marker index " + index + " is outside " + name() + " range 1-" + count);
        }
    }
}
