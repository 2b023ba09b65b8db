/*
 * Drives the /sgmobs dungeon command tree and checks the exact lines each subcommand replies with
 * for the loaded example definition. TestGame.command runs a command and returns its output lines,
 * while CommandPlay runs one as a given player or from a position and reads back the messages that
 * player collected. The tests cover the report commands (list, validate, show, blueprints) and
 * refusals for unknown ids, missing jobs and non-operators. They also cover placing one blueprint
 * with a rotation and the generate, status and cancel lifecycle of a job.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbelix.sgjourney_mobs.TestGame;
import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerBlock;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The /sgmobs dungeon operator commands (with the loaded example definition). */
class DungeonCommandsTest {
    /**
     * Used both as a command argument and as the text expected inside replies.
     */
    private static final String EXAMPLE = "sgjourney_mobs:example";

    @Test
    void listValidateAndShowReportTheLoadedDefinition() {
        // The list line packs validity with the definition's counts; blueprints=2 matches the
        // start and end blueprints checked at the bottom of this test.
        assertEquals(List.of("Loaded Dungeon Director definitions:",
                " - sgjourney_mobs:example | VALID | rooms=2 connectors=1 assemblies=0 blueprints=2"), TestGame.command("sgmobs dungeon list"));
        assertEquals(List.of("sgjourney_mobs:example is valid and all 2 referenced blueprint(s) load."),
                TestGame.command("sgmobs dungeon validate " + EXAMPLE));
        assertEquals(List.of("All loaded Dungeon Director definitions and referenced blueprints are valid."), TestGame.command("sgmobs dungeon validate"));
        assertEquals("Dungeon sgjourney_mobs:example | valid=true | connectors=1 | rooms=2 | assemblies=0 | blueprints=2 | markerSections=0",
                TestGame.command("sgmobs dungeon show " + EXAMPLE).get(0));
        // The marker summary comes from an unordered map, so the codes are compared as sets.
        List<String> blueprints = TestGame.command("sgmobs dungeon blueprints " + EXAMPLE);
        assertEquals("Blueprints for sgjourney_mobs:example (2):", blueprints.get(0));
        // Only the text up to and including the first '=' is fixed; the codes after it are
        // compared as sets on the next lines.
        assertEquals(" - sgjourney_mobs:dungeon_director/example/start 7x5x7 markers=", blueprints.get(1).substring(0, blueprints.get(1).indexOf('=') + 1));
        assertEquals(Set.of("CN01", "AR01"), Set.of(blueprints.get(1).substring(blueprints.get(1).indexOf('=') + 1).split(",")));
        // This is the end blueprint's line; only its marker codes are checked, not its prefix.
        assertEquals(Set.of("CN01", "EX01", "TX01"), Set.of(blueprints.get(2).substring(blueprints.get(2).indexOf('=') + 1).split(",")));
    }

    @Test
    void unknownIdsMissingJobsAndNonOperatorsAreRefused() {
        // Every subcommand that takes a definition id must refuse an unknown one with the same
        // single line.
        for (String sub : List.of("validate", "show", "generate", "blueprints")) {
            assertEquals(List.of("Unknown dungeon definition: sgjourney_mobs:nothing"), TestGame.command("sgmobs dungeon " + sub + " sgjourney_mobs:nothing"));
        }
        assertEquals(List.of("Missing structure blueprint: sgjourney_mobs:nothing"), TestGame.command("sgmobs dungeon blueprint inspect sgjourney_mobs:nothing"));
        // Only the start of the usage text is checked, so the rest of the message can change
        // without breaking this test.
        assertTrue(TestGame.command("sgmobs dungeon cancel").get(0).startsWith("Usage: /sgmobs dungeon cancel <job>."));
        assertEquals(List.of("No active dungeon job #99."), TestGame.command("sgmobs dungeon cancel 99"));
        var player = TestGame.player("T4NotOperator");
        // This goes through the server dispatcher with the player's own command source rather than
        // CommandPlay.asOperator, and the listing header must not reach that player.
        player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), "sgmobs dungeon list");
        assertFalse(CommandPlay.messages(player).contains("Loaded Dungeon Director definitions:"));
    }

    @Test
    void blueprintPlaceTurnsTheTemplateAndLeavesMarkersVisible() {
        BlockPos origin = new BlockPos(400, 64, 400);
        // CommandPlay.at runs the command from the given position; the trailing 90 selects the
        // clockwise quarter turn reported as CLOCKWISE_90.
        List<String> out = CommandPlay.at(Vec3.atLowerCornerOf(origin), "sgmobs dungeon blueprint place sgjourney_mobs:dungeon_director/example/start 90");
        assertTrue(out.get(0).startsWith("Placed sgjourney_mobs:dungeon_director/example/start at 400, 64, 400 rotation=CLOCKWISE_90."), out.toString());
        var level = TestGame.overworld();
        // The east-wall connection marker (6,1,3) turns clockwise to (-3,1,6); the arrival marker (3,1,3) to (-3,1,3).
        assertTrue(level.getBlockState(origin.offset(-3, 1, 6)).getBlock() instanceof DungeonMarkerBlock marker && marker.markerCode().equals("CN01"));
        assertTrue(level.getBlockState(origin.offset(-3, 1, 3)).getBlock() instanceof DungeonMarkerBlock marker && marker.markerCode().equals("AR01"));
        // A clockwise turn maps template (x, z) to (-z, x), so the 7-wide template now spans x
        // from -6 to 0. Stone at -6 lies inside the turned room and air at +1 lies just outside
        // it.
        assertTrue(level.getBlockState(origin.offset(-6, 0, 0)).is(Blocks.STONE));
        assertTrue(level.getBlockState(origin.offset(1, 0, 0)).isAir());
    }

    @Test
    void statusShowsAGeneratingJobThatCancelStopsAndAbandonNeedsAPartyHost() {
        var player = TestGame.player("T4Status");
        // The generate command below runs from this player's source, at this spot.
        player.teleportTo(TestGame.overworld(), -900.5, 64, -900.5, 0, 0);
        List<String> queued = CommandPlay.asOperator(player, "sgmobs dungeon generate " + EXAMPLE + " 5");
        // Splitting "Dungeon job #N queued..." on '#' and spaces gives "Dungeon", "job", "", "N",
        // so index 3 is the job number.
        String job = queued.stream().filter(m -> m.startsWith("Dungeon job #")).findFirst().orElseThrow().split("[# ]")[3];
        List<String> status = CommandPlay.asOperator(player, "sgmobs dungeon status");
        assertEquals("Dungeon Director: 1 definition(s), 1 schema-valid, 0 schema error(s).", status.get(0));
        // Right after queuing, status must list the job in its PLANNING stage, and the line must
        // end with the definition, difficulty label and seed.
        assertTrue(status.stream().anyMatch(m -> m.startsWith("Dungeon job #" + job + " PLANNING") && m.endsWith(EXAMPLE + " | difficulty=Normal | seed=5")), status.toString());
        // A cancel during planning is reported as leaving the world unchanged, and the job then
        // disappears from status.
        assertEquals(List.of("Cancelled dungeon planning job #" + job + "; no world blocks were changed."), CommandPlay.asOperator(player, "sgmobs dungeon cancel " + job));
        assertFalse(CommandPlay.asOperator(player, "sgmobs dungeon status").stream().anyMatch(m -> m.startsWith("Dungeon job #" + job + " ")));

        // The operator has no party session, so abandon is refused; from the console it is refused
        // before that because no player ran it.
        assertEquals(List.of("You do not have an active dungeon party session."), CommandPlay.asOperator(player, "sgmobs dungeon abandon"));
        assertEquals(List.of("A player must run this command."), TestGame.command("sgmobs dungeon abandon"));
    }
}
