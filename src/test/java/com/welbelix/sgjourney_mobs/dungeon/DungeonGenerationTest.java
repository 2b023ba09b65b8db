/*
 * Exercises the dungeon pipeline from a parsed definition to built blocks. The tests cover the
 * generate command end to end, the DungeonGenerator planner alone, the endless-mode helpers and
 * blueprint validation. They also cover job limits, difficulty scaling and the mob and loot marker
 * processors. Most tests start from the shipped example definition and vary it through
 * example(patch), so each case differs from a known-good layout only by the JSON it names. Marker
 * tests place marker blocks in the world and capture them into a structure template with
 * fillFromWorld. They then hand a hand-built PlacedPiece straight to a processor, which skips
 * planning.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinitionManager;
import java.util.List;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerCategory;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerRegistration;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.povstalec.sgjourney.common.entities.Jaffa;
import net.povstalec.sgjourney.common.init.EntityInit;
import net.minecraft.resources.ResourceLocation;
import com.welbelix.sgjourney_mobs.ModEntities;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import org.junit.jupiter.api.Test;

/** Dungeon generation (generate command, layout planner, unending rules, blueprint checks, difficulty, Jaffa skins, loot markers). */
class DungeonGenerationTest {
    private static final ResourceLocation EXAMPLE = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "example");
    /**
     * The example's two room blueprints; the planner is expected to place START first at the
     * requested origin and END second.
     */
    private static final ResourceLocation START = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "dungeon_director/example/start");
    private static final ResourceLocation END = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "dungeon_director/example/end");

    /** The loaded example definition with a JSON patch merged into its sections ("=name" replaces a section). */
    static DungeonDefinition example(String patch) {
        // Called for its effect of bringing up the test server before the definition manager is
        // read; its return value is unused.
        TestGame.server();
        // The deep copy keeps patches from changing the loaded definition that other tests read.
        JsonObject json = DungeonDefinitionManager.INSTANCE.get(EXAMPLE).orElseThrow().source().deepCopy();
        JsonObject changes = JsonParser.parseString(patch).getAsJsonObject();
        // Merge rules by example: "=connectors" replaces the whole connectors section.
        // {"generation": {"start_room": "NONE"}} overwrites only start_room inside the existing
        // generation object. A section missing from the source, or one given as a non-object, is
        // added or replaced whole.
        for (String section : changes.keySet()) {
            if (section.startsWith("=")) {
                json.add(section.substring(1), changes.get(section));
            } else if (json.has(section) && changes.get(section).isJsonObject()) {
                changes.getAsJsonObject(section).entrySet().forEach(e -> json.getAsJsonObject(section).add(e.getKey(), e.getValue()));
            } else {
                json.add(section, changes.get(section));
            }
        }
        // The merged JSON is parsed under the example's id, so messages below still name
        // sgjourney_mobs:example.
        return DungeonDefinition.parse(EXAMPLE, json);
    }

    @Test
    void generateBuildsBothRoomsOpensTheDoorwayAndRemovesTheMarkers() {
        var player = TestGame.player("T4Builder");
        player.moveTo(200, 64, 200);
        List<String> queued = CommandPlay.asOperator(player, "sgmobs dungeon generate sgjourney_mobs:example 42");
        assertTrue(queued.get(0).startsWith("Dungeon job #"), queued.toString());
        // Ticks one at a time for at most 200 ticks and stops once any message contains "
        // complete: ", so a stuck job fails the next assertion instead of hanging.
        for (int i = 0; i < 200 && CommandPlay.messages(player).stream().noneMatch(m -> m.contains(" complete: ")); i++) TestGame.tick(1);
        // markersRemoved=5 counts the codes from the blueprint summary: CN01 and AR01 in the start
        // room, plus CN01, EX01 and TX01 in the end room.
        assertTrue(CommandPlay.messages(player).stream().anyMatch(m -> m.endsWith("complete: pieces=2, markersRemoved=5, difficulty=Normal, seed=42.")),
                CommandPlay.messages(player).toString());
        var level = TestGame.overworld();
        BlockPos o = new BlockPos(200, 64, 200);
        assertTrue(level.getBlockState(o).is(Blocks.STONE));
        assertTrue(level.getBlockState(o.offset(3, 1, 3)).isAir(), "arrival marker removed");
        // The doorway is two blocks wide in x because the start room's east connector at x=6 meets
        // the end room's connector one block further east at x=7.
        assertTrue(level.getBlockState(o.offset(6, 1, 3)).isAir() && level.getBlockState(o.offset(7, 1, 3)).isAir(), "doorway opened");
        // The start room spans x 0 to 6, so a block at x=13 can only belong to the end room.
        assertTrue(level.getBlockState(o.offset(13, 4, 6)).is(Blocks.STONE), "end room built east of the start room");
        assertTrue(level.getBlockState(o.offset(10, 1, 3)).isAir(), "exit marker removed");
    }

    @Test
    void plannerJoinsTheEndRoomAtTheConnectorAndRepeatsForOneSeed() {
        var level = TestGame.overworld();
        BlockPos start = new BlockPos(1000, 64, 1000);
        // Planning only, with seed 7; the returned pieces are in placement order.
        DungeonGenerator.PlannedDungeon plan = DungeonGenerator.plan(level, example("{}"), start, 7L);
        assertTrue(plan.result().success(), plan.result().message());
        assertEquals(2, plan.pieces().size());
        DungeonGenerator.PlacedPiece first = plan.pieces().get(0), second = plan.pieces().get(1);
        assertEquals(START, first.blueprint());
        assertEquals(start, first.origin());
        assertEquals(Rotation.NONE, first.rotation());
        assertEquals(END, second.blueprint());
        // The boxes must not overlap even though the two rooms touch at the doorway.
        assertFalse(first.box().intersects(second.box()));
        List<BlockPos> connectors = DungeonBlueprintCatalog.connectionMarkers(level, END, second.origin(), second.rotation()).stream()
                .map(DungeonBlueprintCatalog.ConnectionMarker::worldPos).toList();
        // The end room's only connector lands at start + (7,1,3), directly east of the start
        // room's connector at (6,1,3).
        assertEquals(List.of(start.offset(7, 1, 3)), connectors);
        // Replanning with the same definition, origin and seed must give an identical piece list.
        assertEquals(plan.pieces(), DungeonGenerator.plan(level, example("{}"), start, 7L).pieces());
        assertTrue(level.getBlockState(start).isAir(), "planning writes no blocks");

        // An unknown start room makes the definition schema-invalid; the planner returns that
        // message and no pieces.
        var invalid = DungeonGenerator.plan(level, example("{\"generation\": {\"start_room\": \"NONE\"}}"), start, 7L);
        assertEquals("Dungeon definition is schema-invalid: sgjourney_mobs:example", invalid.result().message());
        assertEquals(List.of(), invalid.pieces());
        // Two uses of the end blueprint cannot fit on the start room's single connector.
        String twoEnds = "{\"pieces\": {\"sgjourney_mobs:dungeon_director/example/end\": {\"min_uses\": 2, \"max_uses\": 2}},"
                + " \"rooms\": {\"END\": {\"min_uses\": 2, \"max_uses\": 2, \"blueprints\": [\"sgjourney_mobs:dungeon_director/example/end\"]}}}";
        // The planner gives up after 4 attempts, the same count the job queue message announces
        // below.
        var unreachable = DungeonGenerator.plan(level, example(twoEnds), start, 7L).result();
        assertFalse(unreachable.success());
        assertEquals("Could not construct a fully connected dungeon after 4 attempts.", unreachable.message());
    }

    @Test
    void unendingRulesNeedDepthAndOppositeSidesWithoutChangingTheNormalDefinition() {
        var level = TestGame.overworld();
        BlockPos start = new BlockPos(1000, 64, 1100);
        DungeonDefinition original = example("{}");
        // configure returns a separate definition: the original still plans successfully below, so
        // it was not altered.
        DungeonDefinition endless = DungeonEndlessRules.configure(original);
        // Endless mode asks for an end path at least 8 deep, which the two-room example cannot
        // provide.
        assertEquals(8, endless.generation().endPathMinDepth());
        assertFalse(DungeonGenerator.plan(level, endless, start, 7L).result().success(), "two rooms are too small for an unending stage");
        assertTrue(DungeonGenerator.plan(level, original, start, 7L).result().success(), "the normal definition is left as it was");

        // Within a span from 0 to 40, each pair must have one position near each edge: 10 still
        // qualifies with 38, but 11 does not.
        assertTrue(DungeonEndlessRules.opposite(2, 38, 0, 40));
        assertTrue(DungeonEndlessRules.opposite(38, 10, 0, 40));
        assertFalse(DungeonEndlessRules.opposite(11, 38, 0, 40));
        assertFalse(DungeonEndlessRules.opposite(0, 15, 0, 15), "a span under 16 blocks never qualifies");
        // With the flag set, level 3 rises to 5 given 12, and 98 given 1000 stops at 99, the top
        // level jobs accept; without the flag level 3 stays 3.
        assertEquals(5, DungeonEndlessRules.difficulty(3, true, 12));
        assertEquals(3, DungeonEndlessRules.difficulty(3, false, 12));
        assertEquals(99, DungeonEndlessRules.difficulty(98, true, 1000));
    }

    @Test
    void blueprintValidationChecksConnectorsBlueprintsObjectivesAndTransmissions() {
        var level = TestGame.overworld();
        // The unmodified example validates with no errors; each later patch introduces specific
        // faults, and the messages come back in a fixed order.
        assertEquals(List.of(), DungeonBlueprintCatalog.validate(level, example("{}")));
        // Replacing connectors with only C2 leaves both blueprints' CN01 markers without a C1
        // entry, giving one message per blueprint.
        assertEquals(List.of("Blueprint sgjourney_mobs:dungeon_director/example/start uses CN01 but definition has no C1",
                        "Blueprint sgjourney_mobs:dungeon_director/example/end uses CN01 but definition has no C1"),
                DungeonBlueprintCatalog.validate(level, example("{\"=connectors\": {\"C2\": {\"connects_to\": [\"C2\"]}}}")));
        // A room whose only blueprint does not exist yields just the missing-blueprint message.
        assertEquals(List.of("Missing structure blueprint: sgjourney_mobs:none"),
                DungeonBlueprintCatalog.validate(level, example("{\"rooms\": {\"EXTRA\": {\"blueprints\": [\"sgjourney_mobs:none\"]}}}")));
        // AR01 spawns no entity, O01 is in no blueprint, the item id is unknown, and TX02 is
        // absent because the blueprints carry only TX01. The disabled "off" objective yields no
        // message.
        assertEquals(List.of(
                        "Objective KILL uses kill_marker with AR01 but that marker does not spawn an entity",
                        "Objective REACH references marker O01 but no enabled dungeon blueprint contains it",
                        "Objective GET references missing item minecraft:no_such_item",
                        "Transmission TX02 is enabled but no dungeon blueprint contains that transmission marker"),
                DungeonBlueprintCatalog.validate(level, example("""
                        {"objectives": {"kill": {"trigger": {"type": "kill_marker", "marker": "AR01"}},
                                        "reach": {"trigger": {"type": "reach_marker", "marker": "O01"}},
                                        "get": {"trigger": {"type": "obtain_item", "item": "minecraft:no_such_item"}},
                                        "off": {"enabled": false}},
                         "transmissions": {"TX02": {"text": "Hello"}}}""")));
    }

    @Test
    void jobsRejectBadDifficultyASecondJobPerPlayerAndLateCancels() {
        var player = TestGame.player("T4Planner");
        // Permission level 4 on the player's own source, so replies land in that player's
        // messages.
        var source = player.createCommandSourceStack().withPermission(4);
        DungeonDefinition definition = example("{}");
        BlockPos at = new BlockPos(-600, 64, -600);
        // Levels 0 and 100 fall outside 1 to 99 and return 0, meaning no job was started.
        assertEquals(0, DungeonGenerationJobs.start(source, definition, at, 1L, 0, null));
        assertEquals(0, DungeonGenerationJobs.start(source, definition, at, 1L, 100, null));
        assertTrue(CommandPlay.messages(player).contains("Dungeon difficulty must be between 1 and 99."));
        int job = DungeonGenerationJobs.start(source, definition, at, 1L, 3, null);
        assertTrue(job > 0);
        // The label adds 5% per level above 1: level 3 gives +10%, matching the label(99) check of
        // +490% further down.
        assertTrue(CommandPlay.messages(player).stream().anyMatch(m -> m.equals("Dungeon job #" + job
                + " queued at Level 3 (+10%). Four deterministic attempts plan in parallel; use /sgmobs dungeon status.")));
        // A second start by the same player, even at another place and seed, is refused while the
        // first job is active.
        assertEquals(0, DungeonGenerationJobs.start(source, definition, at.offset(100, 0, 0), 2L, 1, null));
        assertTrue(CommandPlay.messages(player).contains("Dungeon job #" + job + " is already active for this player."));
        // cancel returns 1 when it stops the job, and the origin is still air, so no blocks were
        // written.
        assertEquals(1, DungeonGenerationJobs.cancel(source, job));
        assertFalse(DungeonGenerationJobs.isActive(job));
        assertTrue(TestGame.overworld().getBlockState(at).isAir());

        int second = DungeonGenerationJobs.start(source, definition, at, 1L, 1, null);
        // Lets the second job run until its origin block is written or 100 ticks pass.
        for (int i = 0; i < 100 && TestGame.overworld().getBlockState(at).isAir(); i++) TestGame.tick(1);
        // A job still active once building has begun refuses a late cancel with 0 and a "will
        // finish safely" message.
        if (DungeonGenerationJobs.isActive(second)) {
            assertEquals(0, DungeonGenerationJobs.cancel(source, second));
            assertTrue(CommandPlay.messages(player).get(CommandPlay.messages(player).size() - 1).contains("will finish safely"));
        }
        // Either way, the origin ends up as the start room's stone.
        assertTrue(TestGame.overworld().getBlockState(at).is(Blocks.STONE));
    }

    @Test
    void difficultyScalesEnemyHealthOnceAndLabelsTheLevel() {
        var zombie = ModEntities.UNAS.get().create(TestGame.overworld());
        double base = zombie.getAttribute(Attributes.MAX_HEALTH).getBaseValue();
        // Level 21 is +100% by the 5%-per-level rule, so maximum health doubles and current health
        // is raised to the new maximum.
        DungeonDifficulty.apply(zombie, 21);
        assertEquals(base * 2.0D, zombie.getMaxHealth(), 1.0E-6);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth(), 1.0E-6);
        // A second apply, even at 99, leaves the doubled value, so an entity is scaled at most
        // once.
        DungeonDifficulty.apply(zombie, 99);
        assertEquals(base * 2.0D, zombie.getMaxHealth(), 1.0E-6);
        assertEquals("Normal", DungeonDifficulty.label(1));
        assertEquals("Level 99 (+490%)", DungeonDifficulty.label(99));
    }

    @Test
    void jaffaFromMobMarkersWearTheNextDungeonSkinsAndKeepThemWhenSaved() {
        // A one-piece blueprint with two mob markers, populated by the generation job's entity step.
        var level = TestGame.overworld();
        BlockPos origin = new BlockPos(-900, 64, -900);
        ResourceLocation room = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "t4/jaffa_room");
        for (int i = 1; i <= 2; i++) {
            // MOB markers 1 and 2 go at east 2 and east 4; they are the M01 and M02 codes mapped
            // below.
            level.setBlock(origin.east(2 * i), BuiltInRegistries.BLOCK.get(DungeonMarkerRegistration.markerId(DungeonMarkerCategory.MOB, i)).defaultBlockState(), 3);
        }
        // Captures the 5x1x1 strip with both markers into a template named room, so the processor
        // reads its markers from there.
        level.getStructureManager().getOrCreate(room).fillFromWorld(level, origin, new Vec3i(5, 1, 1), false, null);
        var piece = new DungeonGenerator.PlacedPiece(room, "START", origin, Rotation.NONE, BoundingBox.fromCorners(origin, origin.east(4)), origin, 0, 0);
        String jaffa = "{\"entity\": \"sgjourney:jaffa\"}";
        // Both mob codes map to a Jaffa; seed 9 drives the spawn step.
        assertTrue(DungeonEntityMarkerProcessor.spawn(level, example("{\"mob_markers\": {\"M01\": " + jaffa + ", \"M02\": " + jaffa + "}}"),
                List.of(piece), 9L).success());

        List<Jaffa> spawned = level.getEntitiesOfClass(Jaffa.class, new AABB(origin).inflate(6)).stream()
                .sorted(java.util.Comparator.comparingDouble(Jaffa::getX)).toList();
        assertEquals(2, spawned.size());
        // Finds which skin index the first Jaffa wears; the second must wear the next index, so
        // consecutive markers get consecutive skins.
        int first = java.util.stream.IntStream.range(0, DungeonJaffaSkins.COUNT)
                .filter(i -> DungeonJaffaSkins.texture(i).equals(spawned.get(0).texture())).findFirst().orElse(-1);
        assertTrue(first >= 0, "a player skin instead of " + spawned.get(0).texture());
        assertEquals(DungeonJaffaSkins.texture(first + 1), spawned.get(1).texture());

        // The skin is saved with the Jaffa; one without a skin keeps Stargate Journey's texture.
        Jaffa loaded = EntityInit.JAFFA.get().create(level), plain = EntityInit.JAFFA.get().create(level);
        // Saving and reloading keeps the skin, while a Jaffa never given one keeps a texture in
        // the sgjourney namespace.
        loaded.load(spawned.get(1).saveWithoutId(new CompoundTag()));
        assertEquals(spawned.get(1).texture(), loaded.texture());
        plain.load(plain.saveWithoutId(new CompoundTag()));
        assertEquals("sgjourney", plain.texture().getNamespace());
    }

    @Test
    void lootMarkersBecomeFilledContainersOnlyWhenEveryCodeIsMapped() {
        var level = TestGame.overworld();
        BlockPos origin = new BlockPos(-950, 64, -900);
        ResourceLocation room = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "t4/loot_room");
        for (int i = 1; i <= 2; i++) {
            // Two COMMON_LOOT markers, LC01 and LC02, at east 2 and east 4.
            level.setBlock(origin.east(2 * i), BuiltInRegistries.BLOCK.get(DungeonMarkerRegistration.markerId(DungeonMarkerCategory.COMMON_LOOT, i)).defaultBlockState(), 3);
        }
        level.getStructureManager().getOrCreate(room).fillFromWorld(level, origin, new Vec3i(5, 1, 1), false, null);
        var piece = new DungeonGenerator.PlacedPiece(room, "START", origin, Rotation.NONE, BoundingBox.fromCorners(origin, origin.east(4)), origin, 0, 0);
        String chest = "{\"single_state\": {\"block\": \"minecraft:chest\"}, \"loot_table\": \"sgjourney_mobs:blocks/basic_generator\"}";

        // Only LC01 is mapped, so processing fails on LC02 and, as the next check shows, leaves
        // LC01 unconverted as well; every code is checked before any block changes.
        var missing = DungeonLootMarkerProcessor.process(level, example("{\"common_loot_markers\": {\"LC01\": " + chest + "}}"), List.of(piece), 3L);
        assertFalse(missing.success());
        assertEquals("Loot marker LC02 has no enabled, valid dungeon JSON mapping.", missing.message());
        assertFalse(level.getBlockState(origin.east(2)).is(Blocks.CHEST), "a planning error changes no block");

        // With both codes mapped, each marker becomes a chest filled from the loot table, which
        // this test expects to roll the basic generator item.
        var done = DungeonLootMarkerProcessor.process(level,
                example("{\"common_loot_markers\": {\"LC01\": " + chest + ", \"LC02\": " + chest + "}}"), List.of(piece), 3L);
        assertTrue(done.success(), done.message());
        for (int i = 1; i <= 2; i++) {
            var container = (net.minecraft.world.level.block.entity.ChestBlockEntity) level.getBlockEntity(origin.east(2 * i));
            var generator = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "basic_generator"));
            // An unknown id would come back from the defaulted item registry as air, which would
            // make the slot check below meaningless.
            assertFalse(generator == net.minecraft.world.item.Items.AIR);
            assertTrue(java.util.stream.IntStream.range(0, container.getContainerSize()).anyMatch(slot -> container.getItem(slot).is(generator)),
                    "the chest holds its loot table's roll");
        }
    }

    @Test
    void aGoauldContainerLootPairBecomesALeftCabinetAndItsCompanionPart() {
        var level = TestGame.overworld();
        BlockPos origin = new BlockPos(-1000, 64, -900);
        ResourceLocation room = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "t4/goauld_loot_room");
        for (BlockPos pos : List.of(origin, origin.east())) {
            // Two adjacent LC01 markers form a pair that the "large" mapping turns into
            // first_state at the west block and second_state at the east block.
            level.setBlock(pos, BuiltInRegistries.BLOCK.get(DungeonMarkerRegistration.markerId(DungeonMarkerCategory.COMMON_LOOT, 1)).defaultBlockState(), 3);
        }
        level.getStructureManager().getOrCreate(room).fillFromWorld(level, origin, new Vec3i(2, 1, 1), false, null);
        var piece = new DungeonGenerator.PlacedPiece(room, "START", origin, Rotation.NONE, BoundingBox.fromCorners(origin, origin.east()), origin, 0, 0);
        String cabinet = "{\"single_state\": {\"block\": \"sgjourney_mobs:goauld_container\"}, \"loot_table\": \"sgjourney_mobs:blocks/basic_generator\", "
                + "\"large\": {\"first_state\": {\"block\": \"sgjourney_mobs:goauld_container\"}, \"second_state\": {\"block\": \"sgjourney_mobs:goauld_container_part\"}}}";

        var done = DungeonLootMarkerProcessor.process(level, example("{\"common_loot_markers\": {\"LC01\": " + cabinet + "}}"), List.of(piece), 3L);
        assertTrue(done.success(), done.message());
        // The west half is set to the LEFT chest type, and the east half must be the configured
        // part block.
        assertEquals(net.minecraft.world.level.block.state.properties.ChestType.LEFT,
                level.getBlockState(origin).getValue(com.welbelix.sgjourney_mobs.blocks.container.GoauldContainerBlock.TYPE));
        assertTrue(level.getBlockState(origin.east()).is(com.welbelix.sgjourney_mobs.ModBlocks.GOAULD_CONTAINER_PART.get()),
                "the companion half is the configured part block, not " + level.getBlockState(origin.east()));
    }
}
