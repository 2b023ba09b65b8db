/*
 * Turns one dungeon JSON object into typed, read-only records and a list of problems. parse drives
 * a single Reader whose shared error list collects a message for every value of the wrong shape,
 * while each getter falls back to a default. Sections are read in a fixed order, then validate
 * cross-checks them: start and end rooms, growth connectors, connector targets, use limits,
 * objective triggers and marker requirements. The nested records are plain holders for each
 * section; the lookup helpers upper-case or normalize codes the same way parse did when it keyed
 * the maps.
 */
package com.welbelix.sgjourney_mobs.dungeon.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * One parsed dungeon definition JSON from data/&lt;namespace&gt;/dungeon_director/. Parsing never
 * throws: schema problems are collected in validationErrors() and the definition stays usable with
 * defaults. The object is immutable, because up to four planner threads read it at once.
 * Keys are snake_case; room codes are upper case; connector codes are normalized (CN01 is C1).
 */
public record DungeonDefinition(
        ResourceLocation id,
        JsonObject source,
        String displayName,
        GenerationSettings generation,
        LayoutDefinition layout,
        Map<String, RoomDefinition> rooms,
        Map<ResourceLocation, PieceDefinition> pieces,
        Map<String, ConnectorDefinition> connectors,
        Map<String, AssemblyDefinition> assemblies,
        Map<String, ObjectiveDefinition> objectives,
        ObjectiveDisplayDefinition objectiveDisplay,
        Map<String, DoorDefinition> doors,
        Map<String, EntityMarkerDefinition> entityMarkers,
        Map<String, LootMarkerDefinition> lootMarkers,
        Map<String, TransmissionDefinition> transmissions,
        Map<String, Integer> markerSections,
        List<String> validationErrors
) {
    /** A maximum of 0 or an absent one means no ceiling. */
    private static final int UNLIMITED = Integer.MAX_VALUE;

    /**
     * A copy of the raw JSON, so callers that edit it (DungeonEndlessRules) leave this definition as
     * it was loaded.
     */
    @Override
    public JsonObject source() {
        // Each call returns a separate copy, so edits made through one call are not seen by the
        // next.
        return source.deepCopy();
    }

    public boolean valid() {
        // A definition with errors still holds defaults for every bad value; this only reports
        // whether any message was collected.
        return validationErrors.isEmpty();
    }

    /**
     * Blueprints that the pieces map does not name get this policy: enabled, no use limits, an
     * ordinary room piece.
     */
    public PieceDefinition piece(ResourceLocation id) {
        PieceDefinition piece = pieces.get(id);
        // The fallback is built anew on each call and never put in the map, so pieces() still
        // lists only the declared blueprints.
        return piece != null ? piece : new PieceDefinition(id, true, false, false, false, false, false, 0, UNLIMITED, 0, "normal", List.of());
    }

    @Nullable
    public EntityMarkerDefinition entityMarker(String code) {
        // Entity marker keys were upper-cased when parsed, so the lookup upper-cases too; an
        // unknown code gives null.
        return entityMarkers.get(code.toUpperCase(Locale.ROOT));
    }

    @Nullable
    public LootMarkerDefinition lootMarker(String code) {
        // Same upper-casing as entityMarker; null when no loot marker has this code.
        return lootMarkers.get(code.toUpperCase(Locale.ROOT));
    }

    public int enabledRoomCount() {
        // Disabled rooms stay in the map, so this can be smaller than rooms().size().
        return (int) rooms.values().stream().filter(RoomDefinition::enabled).count();
    }

    public int enabledConnectorCount() {
        return (int) connectors.values().stream().filter(ConnectorDefinition::enabled).count();
    }

    /** Connection marker codes CN01..CN25 become C1..C25; anything else is only upper-cased. */
    public static String normalizeConnectorCode(String code) {
        // Trimming and upper-casing first means " cn01 " and "CN01" normalize alike.
        String upper = code.trim().toUpperCase(Locale.ROOT);
        String prefix = DungeonMarkerCategory.CONNECTION.codePrefix();
        // The text after the prefix must be non-empty and made only of digits. parseInt drops
        // leading zeros, so a remainder of 07 gives C7. A code that is only the prefix, or has
        // letters after it, comes back just upper-cased.
        if (upper.startsWith(prefix) && upper.length() > prefix.length() && upper.substring(prefix.length()).chars().allMatch(Character::isDigit)) {
            return "C" + Integer.parseInt(upper.substring(prefix.length()));
        }
        return upper;
    }

    public static DungeonDefinition parse(ResourceLocation fallbackId, JsonObject json) {
        // One Reader serves every section, so its error list fills in the order the sections are
        // read below.
        Reader r = new Reader(new ArrayList<>());
        // An id that fails to parse records a message and falls back to fallbackId.
        ResourceLocation id = json.has("id") ? r.location(json, "id", fallbackId) : fallbackId;
        String displayName = r.string(json, "display_name", id.toString());

        // An absent generation object reads as empty, so every generation field takes its default.
        JsonObject gen = r.object(json, "generation");
        // Start and required rooms are upper-cased to match the room keys, and growth connectors
        // are normalized to match the connector keys. A max_pieces of 0 is the default and means
        // no ceiling, as the check in validate shows.
        GenerationSettings generation = new GenerationSettings(
                r.string(gen, "start_room", "").toUpperCase(Locale.ROOT),
                r.strings(gen, "required_rooms").stream().map(s -> s.toUpperCase(Locale.ROOT)).toList(),
                r.strings(gen, "growth_connectors").stream().map(DungeonDefinition::normalizeConnectorCode).toList(),
                r.integer(gen, "min_pieces", 1), r.integer(gen, "max_pieces", 0), r.integer(gen, "max_layout_attempts", 4),
                r.integer(gen, "end_path_min_depth", 0), r.integer(gen, "assembly_clearance_hallways", 0),
                r.integer(gen, "junction_branch_min_hallways", 0), r.integer(gen, "min_floors", 1), r.integer(gen, "max_floors", 1),
                r.integer(gen, "initial_branch_min_hallways", 0), r.integer(gen, "initial_branch_max_hallways", 0),
                r.integer(gen, "max_search_nodes", 20000), r.integer(gen, "max_backtracks", 2000),
                r.bool(gen, "require_all_connectors_connected", true));

        // Layout mode defaults to freeform and shell to null; zone names are kept as written
        // because the zones map is read with codes off.
        JsonObject layoutJson = r.object(json, "layout");
        LayoutDefinition layout = new LayoutDefinition(
                r.string(layoutJson, "mode", "freeform"),
                r.location(layoutJson, "shell", null),
                r.offset(layoutJson, "start_offset"),
                r.map(layoutJson, "zones", (code, zone) -> new ZoneDefinition(r.offset(zone, "min"), r.offset(zone, "max")), false));

        // Room codes are upper-cased; max_uses goes through max, so absent or 0 becomes UNLIMITED.
        Map<String, RoomDefinition> rooms = r.map(json, "rooms", (code, room) -> new RoomDefinition(code,
                r.bool(room, "enabled", true), r.string(room, "type", "single"), r.locations(room, "blueprints"),
                r.integer(room, "min_uses", 0), r.max(room, "max_uses"), r.integer(room, "weight", 1),
                r.string(room, "assembly", "")), true);

        Map<ResourceLocation, PieceDefinition> pieces = new LinkedHashMap<>();
        // Piece keys are blueprint ids, not codes, so they are parsed rather than upper-cased.
        for (Map.Entry<String, JsonElement> entry : r.object(json, "pieces").entrySet()) {
            ResourceLocation pieceId = ResourceLocation.tryParse(entry.getKey());
            // A bad id or a non-object value skips the entry with a message, so that blueprint
            // later gets the default from piece().
            if (pieceId == null || !entry.getValue().isJsonObject()) {
                r.errors.add("pieces." + entry.getKey() + " must be a blueprint id mapped to an object");
                continue;
            }
            JsonObject piece = entry.getValue().getAsJsonObject();
            pieces.put(pieceId, new PieceDefinition(pieceId, r.bool(piece, "enabled", true), r.bool(piece, "hallway", false),
                    r.bool(piece, "endcap", false), r.bool(piece, "door", false), r.bool(piece, "floor_transition", false),
                    r.bool(piece, "allow_unmatched_connectors", false), r.integer(piece, "min_uses", 0), r.max(piece, "max_uses"),
                    r.integer(piece, "min_hallways_before_endcap", 0), r.string(piece, "placement_role", "normal"),
                    r.strings(piece, "zones")));
        }

        Map<String, ConnectorDefinition> connectors = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : r.object(json, "connectors").entrySet()) {
            // A non-object value becomes an empty object here with no message, giving an enabled
            // connector with no targets.
            JsonObject connector = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : new JsonObject();
            // Keys are normalized, so CN01 and C1 land on the same key and the later entry
            // replaces the earlier one.
            connectors.put(normalizeConnectorCode(entry.getKey()), new ConnectorDefinition(r.bool(connector, "enabled", true),
                    r.strings(connector, "connects_to").stream().map(DungeonDefinition::normalizeConnectorCode).toList()));
        }

        // Assembly codes keep their case because the map is read with codes off.
        Map<String, AssemblyDefinition> assemblies = r.map(json, "assemblies", (code, assembly) -> {
            Map<String, List<ResourceLocation>> groups = new LinkedHashMap<>();
            // Each group name under pieces becomes its list of blueprint ids; invalid ids are
            // dropped by locations.
            r.object(assembly, "pieces").keySet().forEach(group -> groups.put(group, r.locations(r.object(assembly, "pieces"), group)));
            Map<String, Integer> required = new LinkedHashMap<>();
            // A required count that is not a whole number falls back to 0.
            r.object(assembly, "required_pieces").keySet().forEach(group -> required.put(group, r.integer(r.object(assembly, "required_pieces"), group, 0)));
            List<AssemblyStageDefinition> stages = new ArrayList<>();
            // Connector lists in a stage are normalized; group names are kept as written so they
            // match the keys of the pieces groups.
            for (JsonObject stage : r.objects(assembly, "stages")) {
                stages.add(new AssemblyStageDefinition(r.strings(stage, "groups"),
                        r.strings(stage, "target_connectors").stream().map(DungeonDefinition::normalizeConnectorCode).toList(),
                        r.strings(stage, "piece_connectors").stream().map(DungeonDefinition::normalizeConnectorCode).toList(),
                        r.strings(stage, "require_closed").stream().map(DungeonDefinition::normalizeConnectorCode).toList()));
            }
            // The root is null when absent or invalid.
            return new AssemblyDefinition(r.location(assembly, "root", null), groups, required, stages);
        }, false);

        Map<String, ObjectiveDefinition> objectives = r.map(json, "objectives", (code, objective) -> {
            // The trigger stays null when the key is absent; validate then flags the objective if
            // it is enabled.
            ObjectiveTriggerDefinition trigger = null;
            if (objective.has("trigger")) {
                JsonObject t = r.object(objective, "trigger");
                // The marker is upper-cased to match marker keys; the radius defaults to 3.0.
                trigger = new ObjectiveTriggerDefinition(r.string(t, "type", ""), r.string(t, "marker", "").toUpperCase(Locale.ROOT),
                        r.decimal(t, "radius", 3.0D), r.location(t, "item", null), r.location(t, "block", null));
            }
            List<ObjectiveActionDefinition> actions = new ArrayList<>();
            for (JsonObject action : r.objects(objective, "completion_actions")) {
                // Action markers are upper-cased the same way; mode defaults to keep and state to
                // an empty string.
                actions.add(new ObjectiveActionDefinition(r.string(action, "type", ""),
                        r.strings(action, "markers").stream().map(s -> s.toUpperCase(Locale.ROOT)).toList(),
                        r.string(action, "mode", "keep"), r.string(action, "state", "")));
            }
            // Text defaults to the objective's own code, and show_after entries are upper-cased to
            // match the objective keys.
            return new ObjectiveDefinition(code, r.bool(objective, "enabled", true), r.bool(objective, "required", true),
                    r.bool(objective, "show_after_all_required", false), r.integer(objective, "order", 0), r.string(objective, "text", code),
                    r.strings(objective, "show_after").stream().map(s -> s.toUpperCase(Locale.ROOT)).toList(), trigger, actions);
        }, true);

        JsonObject display = r.object(json, "objective_display");
        // Colours are read as whole numbers, and JSON has no hex literals, so the default 0xFFD700
        // would be written as 16766720.
        ObjectiveDisplayDefinition objectiveDisplay = new ObjectiveDisplayDefinition(r.bool(display, "enabled", true),
                r.bool(display, "show_completed", true), r.string(display, "title", "Objectives"), r.string(display, "anchor", "top_right"),
                r.integer(display, "offset_x", 8), r.integer(display, "offset_y", 8), r.integer(display, "width", 180),
                r.integer(display, "title_color", 0xFFD700), r.integer(display, "active_color", 0xFFFFFF),
                r.integer(display, "completed_color", 0x55FF55));

        // Door codes are upper-cased like rooms; mode defaults to keep.
        Map<String, DoorDefinition> doors = r.map(json, "doors", (code, door) -> new DoorDefinition(code,
                r.bool(door, "enabled", true), r.string(door, "mode", "keep"), r.string(door, "state", "")), true);

        Map<String, Integer> markerSections = new LinkedHashMap<>();
        Map<String, EntityMarkerDefinition> entityMarkers = new LinkedHashMap<>();
        Map<String, LootMarkerDefinition> lootMarkers = new LinkedHashMap<>();
        // Only entity and loot categories get a section, named from the constant in lower case
        // plus _markers, so a constant ABC would read abc_markers.
        for (DungeonMarkerCategory category : DungeonMarkerCategory.values()) {
            if (!category.isEntityMarker() && !category.isLootMarker()) continue;
            String section = category.name().toLowerCase(Locale.ROOT) + "_markers";
            // Absent sections are skipped entirely, so markerSections lists only sections present
            // in the file.
            if (!json.has(section)) continue;
            // The parser is chosen by the same isEntityMarker test used below, which is what makes
            // the later casts hold.
            Map<String, ?> parsed = category.isEntityMarker()
                    ? r.map(json, section, (code, marker) -> r.entityMarker(code, category, marker), true)
                    : r.map(json, section, (code, marker) -> r.lootMarker(category, marker), true);
            // The count covers only entries that were objects; skipped entries are not counted.
            markerSections.put(section, parsed.size());
            for (String code : parsed.keySet()) {
                // A code with the wrong prefix records a message but is still stored.
                if (!code.startsWith(category.codePrefix())) {
                    r.errors.add(section + "." + code + " is not a " + category.displayName() + " code");
                }
                // A duplicate is reported, yet both entries are stored; when two entity sections
                // share a code, the later one replaces the earlier.
                if (entityMarkers.containsKey(code) || lootMarkers.containsKey(code)) {
                    r.errors.add("Marker " + code + " is mapped in more than one section");
                }
            }
            if (category.isEntityMarker()) parsed.forEach((code, value) -> entityMarkers.put(code, (EntityMarkerDefinition) value));
            else parsed.forEach((code, value) -> lootMarkers.put(code, (LootMarkerDefinition) value));
        }

        // Transmissions default to a radius of 6.0 and the speaker Unknown.
        Map<String, TransmissionDefinition> transmissions = r.map(json, "transmissions", (code, transmission) -> new TransmissionDefinition(code,
                r.bool(transmission, "enabled", true), r.decimal(transmission, "radius", 6.0D),
                r.string(transmission, "speaker", "Unknown"), r.string(transmission, "text", "")), true);

        // Validation runs only after every section is parsed, because its checks cross-reference
        // rooms, connectors and markers.
        validate(r.errors, generation, layout, rooms, pieces, connectors, objectives, entityMarkers, lootMarkers, json);
        // Read-only views in file order, so planning with one seed always walks the maps alike.
        return new DungeonDefinition(id, json, displayName, generation, layout, Collections.unmodifiableMap(rooms), Collections.unmodifiableMap(pieces),
                Collections.unmodifiableMap(connectors), Collections.unmodifiableMap(assemblies), Collections.unmodifiableMap(objectives), objectiveDisplay,
                Collections.unmodifiableMap(doors), Collections.unmodifiableMap(entityMarkers), Collections.unmodifiableMap(lootMarkers), Collections.unmodifiableMap(transmissions),
                Collections.unmodifiableMap(markerSections), List.copyOf(r.errors));
    }

    private static void validate(List<String> errors, GenerationSettings generation, LayoutDefinition layout,
                                 Map<String, RoomDefinition> rooms, Map<ResourceLocation, PieceDefinition> pieces,
                                 Map<String, ConnectorDefinition> connectors, Map<String, ObjectiveDefinition> objectives,
                                 Map<String, EntityMarkerDefinition> entityMarkers, Map<String, LootMarkerDefinition> lootMarkers,
                                 JsonObject json) {
        // An empty start_room gets only the required message; otherwise the room must exist, be
        // enabled, be of type single and have a blueprint.
        RoomDefinition start = rooms.get(generation.startRoom());
        if (generation.startRoom().isEmpty()) errors.add("generation.start_room is required");
        else if (start == null || !start.enabled() || !start.type().equals("single") || start.blueprints().isEmpty()) {
            errors.add("generation.start_room " + generation.startRoom() + " must be an enabled single room with a blueprint");
        }
        // end_room is not kept in GenerationSettings, so it is read again from the raw JSON; a
        // value that is not a plain value is not checked.
        JsonObject gen = json.has("generation") && json.get("generation").isJsonObject() ? json.getAsJsonObject("generation") : new JsonObject();
        if (gen.has("end_room") && gen.get("end_room").isJsonPrimitive()) {
            String endCode = gen.get("end_room").getAsString().toUpperCase(Locale.ROOT);
            RoomDefinition end = rooms.get(endCode);
            if (end == null || !end.enabled() || !end.type().equals("single") || end.blueprints().isEmpty()) {
                errors.add("generation.end_room " + endCode + " must be an enabled single room with a blueprint");
            } else if (endCode.equals(generation.startRoom())) {
                errors.add("generation.end_room must differ from generation.start_room");
            }
        }
        for (String room : generation.requiredRooms()) {
            // Required rooms are only checked for existence; a disabled room passes.
            if (!rooms.containsKey(room)) errors.add("generation.required_rooms names unknown room " + room);
        }
        if (generation.growthConnectors().isEmpty()) errors.add("generation.growth_connectors must name at least one connector");
        for (String code : generation.growthConnectors()) {
            ConnectorDefinition connector = connectors.get(code);
            if (connector == null) errors.add("generation.growth_connectors names unknown connector " + code);
            else if (!connector.connectsTo().contains(code)) errors.add("Growth connector " + code + " must list itself in connects_to");
        }
        // With max_pieces 0 there is no ceiling, so min 5 and max 0 passes while min 5 and max 3
        // fails.
        if (generation.maxPieces() > 0 && generation.maxPieces() < generation.minPieces()) errors.add("generation.max_pieces is below min_pieces");
        if (generation.maxFloors() < generation.minFloors()) errors.add("generation.max_floors is below min_floors");
        if (generation.initialBranchMaxHallways() < generation.initialBranchMinHallways()) {
            errors.add("generation.initial_branch_max_hallways is below initial_branch_min_hallways");
        }
        // Any mode other than freeform needs a shell blueprint id.
        if (!layout.mode().equals("freeform") && layout.shell() == null) errors.add("layout mode " + layout.mode() + " needs a shell blueprint");
        // Every target must be a key of the connectors map, which is already normalized, so CN02
        // and C2 both match C2.
        connectors.forEach((code, connector) -> connector.connectsTo().stream().filter(target -> !connectors.containsKey(target))
                .forEach(target -> errors.add("Connector " + code + " connects to unknown connector " + target)));
        rooms.values().forEach(room -> {
            // A disabled room may have no blueprints.
            if (room.enabled() && room.blueprints().isEmpty()) errors.add("Room " + room.code() + " has no blueprints");
            // maxUses is UNLIMITED when absent or 0, so this comparison only fails on an explicit
            // lower ceiling.
            if (room.minUses() > room.maxUses()) errors.add("Room " + room.code() + " has min_uses above max_uses");
        });
        pieces.values().forEach(piece -> {
            if (piece.minUses() > piece.maxUses()) errors.add("Piece " + piece.id() + " has min_uses above max_uses");
        });
        // Disabled objectives may lack a trigger.
        objectives.values().stream().filter(ObjectiveDefinition::enabled).filter(objective -> objective.trigger() == null)
                .forEach(objective -> errors.add("Objective " + objective.code() + " has no trigger"));
        entityMarkers.values().stream().filter(EntityMarkerDefinition::enabled).filter(marker -> marker.entity() == null)
                .forEach(marker -> errors.add("Entity marker " + marker.code() + " has no entity"));
        lootMarkers.forEach((code, loot) -> {
            // An enabled loot marker needs both values; a large definition alone does not satisfy
            // this.
            if (loot.enabled() && (loot.singleState() == null || loot.lootTable() == null)) {
                errors.add("Loot marker " + code + " needs single_state and loot_table");
            }
        });
    }

    /** Reads typed values out of JSON objects, collecting a message for every value of the wrong shape. */
    private record Reader(List<String> errors) {
        /**
         * Absent or JSON null gives an empty object with no message; any other non-object records
         * a message naming only the key, not its full path.
         */
        JsonObject object(JsonObject json, String key) {
            JsonElement value = json.get(key);
            if (value == null || value.isJsonNull()) return new JsonObject();
            if (!value.isJsonObject()) {
                errors.add(key + " must be an object");
                return new JsonObject();
            }
            return value.getAsJsonObject();
        }

        /**
         * Entries that are not objects are skipped, one message each.
         */
        List<JsonObject> objects(JsonObject json, String key) {
            List<JsonObject> result = new ArrayList<>();
            for (JsonElement element : array(json, key)) {
                if (element.isJsonObject()) result.add(element.getAsJsonObject());
                else errors.add(key + " entries must be objects");
            }
            return result;
        }

        private JsonArray array(JsonObject json, String key) {
            JsonElement value = json.get(key);
            // Absent or null reads as an empty array, so loops over it simply do nothing.
            if (value == null || value.isJsonNull()) return new JsonArray();
            if (!value.isJsonArray()) {
                errors.add(key + " must be an array");
                return new JsonArray();
            }
            return value.getAsJsonArray();
        }

        @Nullable
        private JsonPrimitive primitive(JsonObject json, String key) {
            JsonElement value = json.get(key);
            if (value == null || value.isJsonNull()) return null;
            if (!value.isJsonPrimitive()) {
                errors.add(key + " must be a plain value");
                return null;
            }
            return value.getAsJsonPrimitive();
        }

        String string(JsonObject json, String key, String fallback) {
            JsonPrimitive value = primitive(json, key);
            // Any plain value, including a number or boolean, is returned in its string form.
            return value == null ? fallback : value.getAsString();
        }

        boolean bool(JsonObject json, String key, boolean fallback) {
            JsonPrimitive value = primitive(json, key);
            if (value == null) return fallback;
            // Only JSON booleans pass; the string "true" is rejected and the fallback used.
            if (!value.isBoolean()) {
                errors.add(key + " must be true or false");
                return fallback;
            }
            return value.getAsBoolean();
        }

        int integer(JsonObject json, String key, int fallback) {
            JsonPrimitive value = primitive(json, key);
            if (value == null) return fallback;
            // Whole numbers written with a fraction part pass, so 3.0 gives 3 while 3.5 is
            // rejected; a quoted "3" is not a number and is rejected too.
            if (!value.isNumber() || value.getAsDouble() != Math.rint(value.getAsDouble())) {
                errors.add(key + " must be a whole number");
                return fallback;
            }
            return value.getAsInt();
        }

        /** A use limit: absent or 0 means no ceiling. */
        int max(JsonObject json, String key) {
            // Negative values also mean no ceiling, so -1 becomes UNLIMITED.
            int value = integer(json, key, 0);
            return value <= 0 ? UNLIMITED : value;
        }

        double decimal(JsonObject json, String key, double fallback) {
            JsonPrimitive value = primitive(json, key);
            if (value == null) return fallback;
            // Whole numbers are accepted here as well, so 8 reads as 8.0.
            if (!value.isNumber()) {
                errors.add(key + " must be a number");
                return fallback;
            }
            return value.getAsDouble();
        }

        @Nullable
        ResourceLocation location(JsonObject json, String key, @Nullable ResourceLocation fallback) {
            JsonPrimitive value = primitive(json, key);
            if (value == null) return fallback;
            // An invalid id records a message and returns the fallback, which is null for most
            // callers.
            ResourceLocation location = ResourceLocation.tryParse(value.getAsString());
            if (location == null) errors.add(key + " is not a valid id: " + value.getAsString());
            return location == null ? fallback : location;
        }

        List<String> strings(JsonObject json, String key) {
            List<String> result = new ArrayList<>();
            for (JsonElement element : array(json, key)) {
                // Plain entries are read as strings, so a number entry becomes its text.
                if (element.isJsonPrimitive()) result.add(element.getAsString());
                else errors.add(key + " entries must be strings");
            }
            return List.copyOf(result);
        }

        List<ResourceLocation> locations(JsonObject json, String key) {
            List<ResourceLocation> result = new ArrayList<>();
            // Invalid ids are reported and dropped, so the list can be shorter than the array.
            for (String value : strings(json, key)) {
                ResourceLocation location = ResourceLocation.tryParse(value);
                if (location == null) errors.add(key + " holds an invalid id: " + value);
                else result.add(location);
            }
            return List.copyOf(result);
        }

        BlockOffset offset(JsonObject json, String key) {
            // Missing axes read as 0, and a missing offset object gives 0, 0, 0.
            JsonObject offset = object(json, key);
            return new BlockOffset(integer(offset, "x", 0), integer(offset, "y", 0), integer(offset, "z", 0));
        }

        /** Each entry of an object section, keyed by its code (upper-cased when codes is set). */
        <T> Map<String, T> map(JsonObject json, String key, BiFunction<String, JsonObject, T> parser, boolean codes) {
            Map<String, T> result = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : object(json, key).entrySet()) {
                // With codes on, keys differing only in case collapse, and the later entry
                // replaces the earlier one.
                String code = codes ? entry.getKey().toUpperCase(Locale.ROOT) : entry.getKey();
                // The message keeps the key as written, not the upper-cased code.
                if (!entry.getValue().isJsonObject()) {
                    errors.add(key + "." + entry.getKey() + " must be an object");
                    continue;
                }
                // The parser receives the upper-cased code, so records store the same code they
                // are keyed by.
                result.put(code, parser.apply(code, entry.getValue().getAsJsonObject()));
            }
            return result;
        }

        EntityMarkerDefinition entityMarker(String code, DungeonMarkerCategory category, JsonObject marker) {
            PatrolDefinition patrol = null;
            // A patrol is built only when the key exists; a non-object value records a message and
            // yields a patrol of defaults.
            if (marker.has("patrol")) {
                JsonObject p = object(marker, "patrol");
                PatrolAlertDefinition alert = null;
                if (p.has("alert")) {
                    JsonObject a = object(p, "alert");
                    // Alert defaults: enabled, players only, radius 16, response speed 1.2,
                    // cooldown 200 ticks and up to 4 responders.
                    alert = new PatrolAlertDefinition(bool(a, "enabled", true), bool(a, "players_only", true), location(a, "sound", null),
                            decimal(a, "radius", 16.0D), decimal(a, "response_speed", 1.2D), integer(a, "cooldown_ticks", 200),
                            integer(a, "max_responders", 4), (float) decimal(a, "sound_volume", 1.0D), (float) decimal(a, "sound_pitch", 1.0D));
                }
                patrol = new PatrolDefinition(decimal(p, "radius", 8.0D), decimal(p, "speed", 1.0D), integer(p, "pause_ticks", 40),
                        bool(p, "return_to_origin", true), alert);
            }
            // Yaw is read directly, so a plain value that is not a number becomes null without a
            // message.
            JsonPrimitive yaw = primitive(marker, "yaw");
            return new EntityMarkerDefinition(code, bool(marker, "enabled", true), bool(marker, "persistent", true),
                    bool(marker, "custom_name_visible", false), category, location(marker, "entity", null),
                    yaw != null && yaw.isNumber() ? yaw.getAsNumber() : null, patrol, string(marker, "custom_name", ""),
                    decimal(marker, "activation_radius", 8.0D));
        }

        LootMarkerDefinition lootMarker(DungeonMarkerCategory category, JsonObject marker) {
            LargeLootDefinition large = null;
            if (marker.has("large")) {
                JsonObject l = object(marker, "large");
                large = new LargeLootDefinition(state(l, "first_state"), state(l, "second_state"),
                        integer(l, "offset_x", 1), integer(l, "offset_y", 0), integer(l, "offset_z", 0));
            }
            // single_state is parsed only when present, which leaves it null for validate to flag;
            // both large states are read whenever large exists.
            return new LootMarkerDefinition(bool(marker, "enabled", true), category, marker.has("single_state") ? state(marker, "single_state") : null,
                    location(marker, "loot_table", null), large);
        }

        BlockStateDefinition state(JsonObject json, String key) {
            JsonObject state = object(json, key);
            Map<String, String> properties = new LinkedHashMap<>();
            // Property values are read as strings, and a missing value becomes an empty string.
            object(state, "properties").keySet().forEach(property -> properties.put(property, string(object(state, "properties"), property, "")));
            ResourceLocation block = location(state, "block", null);
            // The message is recorded, but the record is still built with a null block.
            if (block == null) errors.add(key + ".block is required");
            return new BlockStateDefinition(block, Collections.unmodifiableMap(properties));
        }
    }

    public record GenerationSettings(String startRoom, List<String> requiredRooms, List<String> growthConnectors, int minPieces,
                                     int maxPieces, int maxLayoutAttempts, int endPathMinDepth, int assemblyClearanceHallways,
                                     int junctionBranchMinHallways, int minFloors, int maxFloors, int initialBranchMinHallways,
                                     int initialBranchMaxHallways, int maxSearchNodes, int maxBacktracks,
                                     boolean requireAllConnectorsConnected) {}

    public record LayoutDefinition(String mode, @Nullable ResourceLocation shell, BlockOffset startOffset, Map<String, ZoneDefinition> zones) {}

    public record ZoneDefinition(BlockOffset min, BlockOffset max) {}

    public record BlockOffset(int x, int y, int z) {}

    /**
     * maxUses holds UNLIMITED when the JSON gave 0 or nothing, so it can be compared directly with
     * minUses.
     */
    public record RoomDefinition(String code, boolean enabled, String type, List<ResourceLocation> blueprints, int minUses, int maxUses,
                                 int weight, String assembly) {}

    public record PieceDefinition(ResourceLocation id, boolean enabled, boolean hallway, boolean endcap, boolean door,
                                  boolean floorTransition, boolean allowUnmatchedConnectors, int minUses, int maxUses,
                                  int minHallwaysBeforeEndcap, String placementRole, List<String> zones) {}

    public record ConnectorDefinition(boolean enabled, List<String> connectsTo) {}

    public record AssemblyDefinition(@Nullable ResourceLocation root, Map<String, List<ResourceLocation>> pieces,
                                     Map<String, Integer> requiredPieces, List<AssemblyStageDefinition> stages) {}

    public record AssemblyStageDefinition(List<String> groups, List<String> targetConnectors, List<String> pieceConnectors,
                                          List<String> requireClosed) {}

    public record ObjectiveDefinition(String code, boolean enabled, boolean required, boolean showAfterAllRequired, int order,
                                      String text, List<String> showAfter, ObjectiveTriggerDefinition trigger,
                                      List<ObjectiveActionDefinition> completionActions) {}

    public record ObjectiveTriggerDefinition(String type, String marker, double radius, @Nullable ResourceLocation item,
                                             @Nullable ResourceLocation block) {}

    public record ObjectiveActionDefinition(String type, List<String> markers, String mode, String state) {}

    public record ObjectiveDisplayDefinition(boolean enabled, boolean showCompleted, String title, String anchor, int offsetX,
                                             int offsetY, int width, int titleColor, int activeColor, int completedColor) {}

    public record DoorDefinition(String code, boolean enabled, String mode, String state) {}

    /**
     * Yaw keeps the JSON number as parsed and is null when absent or not a number.
     */
    public record EntityMarkerDefinition(String code, boolean enabled, boolean persistent, boolean customNameVisible,
                                         DungeonMarkerCategory category, @Nullable ResourceLocation entity, @Nullable Number yaw,
                                         @Nullable PatrolDefinition patrol, String customName, double activationRadius) {}

    public record PatrolDefinition(double radius, double speed, int pauseTicks, boolean returnToOrigin,
                                   @Nullable PatrolAlertDefinition alert) {}

    public record PatrolAlertDefinition(boolean enabled, boolean playersOnly, @Nullable ResourceLocation sound, double radius,
                                        double responseSpeed, int cooldownTicks, int maxResponders, float soundVolume,
                                        float soundPitch) {}

    public record TransmissionDefinition(String code, boolean enabled, double radius, String speaker, String text) {}

    /**
     * singleState is null whenever single_state was absent; large is null without a large object.
     */
    public record LootMarkerDefinition(boolean enabled, DungeonMarkerCategory category, @Nullable BlockStateDefinition singleState,
                                       @Nullable ResourceLocation lootTable, @Nullable LargeLootDefinition large) {}

    public record LargeLootDefinition(BlockStateDefinition firstState, BlockStateDefinition secondState, int offsetX, int offsetY,
                                      int offsetZ) {}

    public record BlockStateDefinition(ResourceLocation block, Map<String, String> properties) {}
}
