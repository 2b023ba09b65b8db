/*
 * Checks that a dungeon definition is parsed from JSON with its room and connector codes
 * normalized, that broken rules are collected as readable errors instead of thrown, and that the
 * definition manager reloads every JSON file under a dungeon_director folder. The rule tests each
 * start from the valid PLAIN definition and merge one small patch into it through errors, so an
 * assertion sees only the errors that patch causes. The reload test writes a temporary pack to
 * disk and reloads the shared manager singleton from it. Afterwards it reloads the server's own
 * resources, so later tests find the manager as before.
 */
package com.welbelix.sgjourney_mobs.dungeon.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import com.welbelix.sgjourney_mobs.TestGame;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Dungeon definitions are parsed and their validation errors kept; a reload reads every file of the dungeon_director folder. */
class DungeonDefinitionTest {
    /**
     * Fallback id handed to parse; the parsed definition keeps it unless the JSON has its own id
     * property, as the last check of the first test shows.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("test", "dungeon");
    /**
     * Smallest definition that yields no errors; its codes are written loosely (lowercase "start",
     * "CN01"), which lets the tests check that they are normalized to START and C1.
     */
    private static final String PLAIN = """
            {"generation": {"start_room": "start", "end_room": "END", "growth_connectors": ["CN01"]},
             "connectors": {"CN01": {"connects_to": ["C1"]}},
             "rooms": {"START": {"blueprints": ["test:start"]}, "END": {"blueprints": ["test:end"]}}}""";

    /**
     * Shallow-merges a patch into a fresh copy of PLAIN and returns the parsed definition's
     * errors. For a section that is an object on both sides, each patch key is added into the base
     * section, replacing a key of the same spelling; any other section is replaced or added whole.
     * So {"generation": {"start_room": ""}} blanks only start_room and keeps end_room and
     * growth_connectors. Keys are merged as written: a patch room "extra" sits beside "START" and
     * is uppercased only by parse.
     */
    private static List<String> errors(String patch) {
        // Parsed anew on each call, so one assertion's patch never leaks into the next.
        JsonObject json = JsonParser.parseString(PLAIN).getAsJsonObject();
        JsonObject changes = JsonParser.parseString(patch).getAsJsonObject();
        for (String section : changes.keySet()) {
            if (json.has(section) && json.get(section).isJsonObject() && changes.get(section).isJsonObject()) {
                changes.getAsJsonObject(section).entrySet().forEach(e -> json.getAsJsonObject(section).add(e.getKey(), e.getValue()));
            } else {
                json.add(section, changes.get(section));
            }
        }
        return DungeonDefinition.parse(ID, json).validationErrors();
    }

    @Test
    void plainDefinitionIsValidWithNormalizedCodesAndTheFileId() {
        DungeonDefinition definition = DungeonDefinition.parse(ID, JsonParser.parseString(PLAIN).getAsJsonObject());
        assertEquals(List.of(), definition.validationErrors());
        assertEquals(ID, definition.id());
        // The lowercase start_room value comes back uppercased.
        assertEquals("START", definition.generation().startRoom());
        // CN01 becomes C1: the CN prefix shrinks to C and the number loses its leading zero.
        assertEquals(List.of("C1"), definition.generation().growthConnectors());
        // The connector was keyed CN01 in the JSON yet is found under C1.
        assertEquals(List.of("C1"), definition.connectors().get("C1").connectsTo());
        // A room with no max_uses gets Integer.MAX_VALUE, so it has no practical use limit.
        assertEquals(Integer.MAX_VALUE, definition.rooms().get("END").maxUses());
        // Surrounding spaces are trimmed and case is ignored; a code with no digits after CN, such
        // as cnx, is only uppercased.
        assertEquals("C12", DungeonDefinition.normalizeConnectorCode(" cn12 "));
        assertEquals("C5", DungeonDefinition.normalizeConnectorCode("C5"));
        assertEquals("CNX", DungeonDefinition.normalizeConnectorCode("cnx"));
        // Copy of PLAIN with an explicit id, which overrides the id passed to parse.
        JsonObject withId = JsonParser.parseString(PLAIN).getAsJsonObject();
        withId.addProperty("id", "other:name");
        assertEquals(ResourceLocation.fromNamespaceAndPath("other", "name"), DungeonDefinition.parse(ID, withId).id());
    }

    @Test
    void generationRulesAreReported() {
        // An empty start_room counts as missing.
        assertEquals(List.of("generation.start_room is required"), errors("{\"generation\": {\"start_room\": \"\"}}"));
        // The message shows the unknown code uppercased as MISSING.
        assertEquals(List.of("generation.start_room MISSING must be an enabled single room with a blueprint"),
                errors("{\"generation\": {\"start_room\": \"missing\"}}"));
        // Lowercase start equals START once normalized, so the end room is taken to be the start
        // room.
        assertEquals(List.of("generation.end_room must differ from generation.start_room"), errors("{\"generation\": {\"end_room\": \"start\"}}"));
        // A multi room fails the end-room check even though it has a blueprint.
        assertEquals(List.of("generation.end_room END must be an enabled single room with a blueprint"),
                errors("{\"rooms\": {\"END\": {\"type\": \"multi\", \"blueprints\": [\"test:end\"]}}}"));
        // Pointing C1 only at C2 breaks two rules at once; the self-listing error comes before the
        // unknown-target one.
        assertEquals(List.of("Growth connector C1 must list itself in connects_to", "Connector C1 connects to unknown connector C2"),
                errors("{\"connectors\": {\"C1\": {\"connects_to\": [\"C2\"]}}}"));
        assertEquals(List.of("generation.growth_connectors must name at least one connector"), errors("{\"generation\": {\"growth_connectors\": []}}"));
        // Setting only min_floors to 2 already trips the floor check, so the default max_floors is
        // below 2; errors come in pieces-then-floors order.
        assertEquals(List.of("generation.max_pieces is below min_pieces", "generation.max_floors is below min_floors"),
                errors("{\"generation\": {\"min_pieces\": 5, \"max_pieces\": 2, \"min_floors\": 2}}"));
        assertEquals(List.of("layout mode shell needs a shell blueprint"), errors("{\"layout\": {\"mode\": \"shell\"}}"));
        // A fractional count is rejected, not rounded.
        assertEquals(List.of("min_pieces must be a whole number"), errors("{\"generation\": {\"min_pieces\": 1.5}}"));
    }

    @Test
    void roomObjectiveAndMarkerRulesAreReported() {
        // The lowercase key extra is reported as EXTRA, and both room errors are listed, so
        // checking goes on past the first.
        assertEquals(List.of("Room EXTRA has no blueprints", "Room EXTRA has min_uses above max_uses"),
                errors("{\"rooms\": {\"extra\": {\"min_uses\": 3, \"max_uses\": 2}}}"));
        // A disabled room is not checked: it has no blueprints yet gives no error.
        assertEquals(List.of(), errors("{\"rooms\": {\"extra\": {\"enabled\": false, \"min_uses\": 3}}}"));
        // Objective and marker codes are uppercased too, o1 to O1 and m01 to M01.
        assertEquals(List.of("Objective O1 has no trigger"), errors("{\"objectives\": {\"o1\": {\"text\": \"Go\"}}}"));
        assertEquals(List.of("Entity marker M01 has no entity"), errors("{\"mob_markers\": {\"m01\": {}}}"));
        // A valid entity is not enough: E01 is refused as a mob_markers key, while M01 above
        // passes the code check.
        assertEquals(List.of("mob_markers.E01 is not a Mob Marker code"),
                errors("{\"mob_markers\": {\"E01\": {\"entity\": \"minecraft:zombie\"}}}"));
        // A loot marker with a loot_table but no single_state still fails.
        assertEquals(List.of("Loot marker LC01 needs single_state and loot_table"),
                errors("{\"common_loot_markers\": {\"LC01\": {\"loot_table\": \"minecraft:chests/simple_dungeon\"}}}"));
        // Checked with contains, so any other errors a non-object room causes do not fail the
        // test.
        assertTrue(errors("{\"rooms\": {\"START\": 7}}").contains("rooms.START must be an object"));
    }

    /** A reload loads nested files, keeps an invalid definition with its errors, and reports unreadable files and duplicate ids. */
    @Test
    void aReloadLoadsEveryFileAndKeepsItsErrors() throws Exception {
        TestGame.server();
        Path pack = Files.createTempDirectory("dungeon-pack");
        // Files sit under the namespace folder's dungeon_director in the pack directory; the deep
        // subfolder checks that nested files are found.
        Path folder = Files.createDirectories(pack.resolve("test/dungeon_director/deep"));
        Files.writeString(pack.resolve("test/dungeon_director/good.json"), PLAIN);
        // Blanks only the start_room value, since quoted "start" appears nowhere else in PLAIN;
        // test:deep/nested still loads but is invalid.
        Files.writeString(folder.resolve("nested.json"), PLAIN.replace("\"start\"", "\"\""));
        // A JSON array root is refused with a load error.
        Files.writeString(folder.resolve("list.json"), "[]");
        // Unparseable JSON is reported as a failed load.
        Files.writeString(folder.resolve("broken.json"), "{");
        // Inserts id test:good as the first property, colliding with good.json.
        Files.writeString(folder.resolve("twin.json"), PLAIN.replaceFirst("\\{", "{\"id\": \"test:good\","));
        // Not a .json file, so it is skipped without any error.
        Files.writeString(folder.resolve("notes.txt"), "not a definition");
        DungeonDefinitionManager manager = DungeonDefinitionManager.INSTANCE;
        try {
            manager.onResourceManagerReload(new MultiPackResourceManager(List.of(pack)));
            // good and twin share one id, and notes.txt, list.json and broken.json add nothing,
            // leaving two definitions.
            assertEquals(2, manager.size());
            // Both files under test:good hold a valid copy of PLAIN, so this check holds whichever
            // one wins.
            assertTrue(manager.get(ResourceLocation.fromNamespaceAndPath("test", "good")).orElseThrow().valid());
            assertFalse(manager.get(ResourceLocation.fromNamespaceAndPath("test", "deep/nested")).orElseThrow().valid());
            List<String> errors = manager.loadErrors();
            // The four are the array root, the broken file, the nested validation error and the
            // duplicate; errors.toString() shows the list if the count is off.
            assertEquals(4, errors.size(), errors.toString());
            assertTrue(errors.contains("test:dungeon_director/deep/list.json root must be a JSON object"));
            assertTrue(errors.stream().anyMatch(e -> e.startsWith("Failed to load test:dungeon_director/deep/broken.json")));
            // Validation errors also land in loadErrors, prefixed with the definition id.
            assertTrue(errors.contains("test:deep/nested: generation.start_room is required"));
            assertTrue(errors.contains("Duplicate dungeon id 'test:good' (latest resource wins)"));
        } finally {
            // Restores the server's own definitions even when an assertion fails, since the
            // manager is a shared singleton.
            manager.onResourceManagerReload(TestGame.server().getResourceManager());
        }
        assertEquals(1, manager.size());
    }
}
