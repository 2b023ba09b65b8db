/*
 * Builds the Brigadier subtree for the dungeon command and runs each subcommand against the shared
 * DungeonDefinitionManager.INSTANCE, DungeonBlueprintCatalog, DungeonGenerationJobs and
 * DungeonPartyManager. build only wires literals and arguments to the private handlers or to the
 * job and party helpers. Each handler reads the caller's level and position from the command
 * source, reports through sendSuccess or sendFailure, and returns an int that becomes the
 * command's result. Handlers that look up a definition by id share one pattern: an unknown id
 * sends a failure and returns 0. The tree sets no permission of its own, because
 * DungeonDirectorEvents attaches it under the /sgmobs root, which already requires one.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinition;
import com.welbelix.sgjourney_mobs.dungeon.data.DungeonDefinitionManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

public final class DungeonCommands {
    private DungeonCommands() {}

    /**
     * Returns an unregistered builder that the caller must attach to a root. cancel with no job
     * number falls through to cancelUsage, and integer(1) rejects job numbers below 1 while the
     * command is parsed. generate passes null when no seed is typed so that generate derives one.
     * blueprint place defaults to Rotation.NONE and maps the literals 90, 180 and 270 to clockwise
     * quarter turns, so 270 becomes Rotation.COUNTERCLOCKWISE_90.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("dungeon")
                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(Commands.literal("abandon")
                        .executes(ctx -> DungeonPartyManager.abandon(ctx.getSource())))
                .then(Commands.literal("cancel")
                        .executes(ctx -> cancelUsage(ctx.getSource()))
                        .then(Commands.argument("job", IntegerArgumentType.integer(1))
                                .executes(ctx -> DungeonGenerationJobs.cancel(
                                        ctx.getSource(), IntegerArgumentType.getInteger(ctx, "job")))))
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource())))
                .then(Commands.literal("validate")
                        .executes(ctx -> validateAll(ctx.getSource()))
                        .then(Commands.argument("id", ResourceLocationArgument.id())
                                .executes(ctx -> validateOne(ctx.getSource(),
                                        ResourceLocationArgument.getId(ctx, "id")))))
                .then(Commands.literal("show")
                        .then(Commands.argument("id", ResourceLocationArgument.id())
                                .executes(ctx -> show(ctx.getSource(),
                                        ResourceLocationArgument.getId(ctx, "id")))))
                .then(Commands.literal("generate")
                        .then(Commands.argument("id", ResourceLocationArgument.id())
                                .executes(ctx -> generate(ctx.getSource(),
                                        ResourceLocationArgument.getId(ctx, "id"), null))
                                .then(Commands.argument("seed", LongArgumentType.longArg())
                                        .executes(ctx -> generate(ctx.getSource(),
                                                ResourceLocationArgument.getId(ctx, "id"),
                                                LongArgumentType.getLong(ctx, "seed"))))))
                .then(Commands.literal("blueprints")
                        .then(Commands.argument("id", ResourceLocationArgument.id())
                                .executes(ctx -> blueprints(ctx.getSource(),
                                        ResourceLocationArgument.getId(ctx, "id")))))
                .then(Commands.literal("blueprint")
                        .then(Commands.literal("inspect")
                                .then(Commands.argument("id", ResourceLocationArgument.id())
                                        .executes(ctx -> inspectBlueprint(ctx.getSource(),
                                                ResourceLocationArgument.getId(ctx, "id")))))
                        .then(Commands.literal("place")
                                .then(Commands.argument("id", ResourceLocationArgument.id())
                                        .executes(ctx -> placeBlueprint(ctx.getSource(),
                                                ResourceLocationArgument.getId(ctx, "id"), Rotation.NONE))
                                        .then(Commands.literal("90").executes(ctx -> placeBlueprint(
                                                ctx.getSource(), ResourceLocationArgument.getId(ctx, "id"),
                                                Rotation.CLOCKWISE_90)))
                                        .then(Commands.literal("180").executes(ctx -> placeBlueprint(
                                                ctx.getSource(), ResourceLocationArgument.getId(ctx, "id"),
                                                Rotation.CLOCKWISE_180)))
                                        .then(Commands.literal("270").executes(ctx -> placeBlueprint(
                                                ctx.getSource(), ResourceLocationArgument.getId(ctx, "id"),
                                                Rotation.COUNTERCLOCKWISE_90))))));
    }

    /**
     * Prints the definition counts, then hands off to the job status report and the party status
     * report, in that order. It returns 1 only when the manager recorded no schema load errors, so
     * a schema error gives 0 even though the report itself was printed.
     */
    private static int status(CommandSourceStack source) {
        var manager = DungeonDefinitionManager.INSTANCE;
        source.sendSuccess(() -> Component.literal("Dungeon Director: " + manager.size()
                + " definition(s), " + manager.validCount() + " schema-valid, "
                + manager.loadErrors().size() + " schema error(s)."), false);
        DungeonGenerationJobs.status(source);
        DungeonPartyManager.status(source);
        return manager.loadErrors().isEmpty() ? 1 : 0;
    }

    /**
     * Returns 0 so that a bare cancel counts as a failed command.
     */
    private static int cancelUsage(CommandSourceStack source) {
        source.sendFailure(Component.literal(
                "Usage: /sgmobs dungeon cancel <job>. For a completed party dungeon, use /sgmobs dungeon abandon."));
        return 0;
    }

    /**
     * Returns the number of listed definitions, or 0 with a failure message when none are loaded.
     * The room and connector counts include only enabled entries, while the assembly count
     * includes every entry.
     */
    private static int list(CommandSourceStack source) {
        Collection<DungeonDefinition> definitions = DungeonDefinitionManager.INSTANCE.all();
        if (definitions.isEmpty()) {
            source.sendFailure(Component.literal("Dungeon Director has no loaded dungeon definitions."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Loaded Dungeon Director definitions:"), false);
        for (DungeonDefinition definition : definitions) {
            // Counts the distinct blueprint ids this definition references, so an id used by
            // several rooms counts once.
            int blueprintCount = DungeonBlueprintCatalog.referencedBlueprints(definition).size();
            source.sendSuccess(() -> Component.literal(" - " + definition.id()
                    + " | " + (definition.valid() ? "VALID" : "INVALID")
                    + " | rooms=" + definition.enabledRoomCount()
                    + " connectors=" + definition.enabledConnectorCount()
                    + " assemblies=" + definition.assemblies().size()
                    + " blueprints=" + blueprintCount), false);
        }
        return definitions.size();
    }

    /**
     * Combines two checks: the schema load errors recorded by the manager, and a blueprint check
     * run against the caller's level for every loaded definition. ok starts from the schema
     * result, and any definition with blueprint errors clears it. The blueprint checks still run
     * after a schema failure, so one call reports every problem. The success line and a return
     * value of 1 appear only when both checks pass.
     */
    private static int validateAll(CommandSourceStack source) {
        var manager = DungeonDefinitionManager.INSTANCE;
        boolean ok = manager.loadErrors().isEmpty();
        if (!manager.loadErrors().isEmpty()) {
            source.sendFailure(Component.literal("Dungeon Director schema validation found "
                    + manager.loadErrors().size() + " problem(s):"));
            manager.loadErrors().forEach(error -> source.sendFailure(Component.literal(" - " + error)));
        }
        for (DungeonDefinition definition : manager.all()) {
            List<String> blueprintErrors = DungeonBlueprintCatalog.validate(
                    source.getLevel(), definition);
            if (!blueprintErrors.isEmpty()) {
                ok = false;
                source.sendFailure(Component.literal(definition.id()
                        + " blueprint validation found " + blueprintErrors.size() + " problem(s):"));
                blueprintErrors.forEach(error -> source.sendFailure(Component.literal(" - " + error)));
            }
        }
        if (ok) {
            source.sendSuccess(() -> Component.literal(
                    "All loaded Dungeon Director definitions and referenced blueprints are valid."), false);
        }
        return ok ? 1 : 0;
    }

    /**
     * Runs the same two checks for one definition, but uses that definition's own validationErrors
     * rather than the manager's load errors. The referenced-blueprint count in the success message
     * is computed only after both checks pass.
     */
    private static int validateOne(CommandSourceStack source, ResourceLocation id) {
        DungeonDefinition definition = DungeonDefinitionManager.INSTANCE.get(id).orElse(null);
        if (definition == null) {
            source.sendFailure(Component.literal("Unknown dungeon definition: " + id));
            return 0;
        }
        boolean ok = definition.valid();
        if (!definition.valid()) {
            source.sendFailure(Component.literal(id + " has " + definition.validationErrors().size()
                    + " schema problem(s):"));
            definition.validationErrors().forEach(error -> source.sendFailure(Component.literal(" - " + error)));
        }
        List<String> blueprintErrors = DungeonBlueprintCatalog.validate(source.getLevel(), definition);
        if (!blueprintErrors.isEmpty()) {
            ok = false;
            source.sendFailure(Component.literal(id + " has " + blueprintErrors.size()
                    + " blueprint problem(s):"));
            blueprintErrors.forEach(error -> source.sendFailure(Component.literal(" - " + error)));
        }
        if (ok) {
            int count = DungeonBlueprintCatalog.referencedBlueprints(definition).size();
            source.sendSuccess(() -> Component.literal(id + " is valid and all "
                    + count + " referenced blueprint(s) load."), false);
        }
        return ok ? 1 : 0;
    }

    /**
     * Unlike list, the summary line counts all connectors and rooms, disabled ones included. The
     * per-room lines that follow skip disabled rooms, and a room shows its assembly only when the
     * assembly string is not blank.
     */
    private static int show(CommandSourceStack source, ResourceLocation id) {
        DungeonDefinition definition = DungeonDefinitionManager.INSTANCE.get(id).orElse(null);
        if (definition == null) {
            source.sendFailure(Component.literal("Unknown dungeon definition: " + id));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Dungeon " + id
                + " | valid=" + definition.valid()
                + " | connectors=" + definition.connectors().size()
                + " | rooms=" + definition.rooms().size()
                + " | assemblies=" + definition.assemblies().size()
                + " | blueprints=" + DungeonBlueprintCatalog.referencedBlueprints(definition).size()
                + " | markerSections=" + definition.markerSections().size()), false);
        definition.rooms().values().stream()
                .filter(DungeonDefinition.RoomDefinition::enabled)
                .forEach(room -> source.sendSuccess(() -> Component.literal(
                        " room " + room.code() + " type=" + room.type()
                                + " min=" + room.minUses() + " max=" + room.maxUses()
                                + " weight=" + room.weight() + " blueprints=" + room.blueprints().size()
                                + (room.assembly().isBlank() ? "" : " assembly=" + room.assembly())), false));
        return 1;
    }

    /**
     * Inspects each referenced blueprint in the caller's level and prints MISSING for any id that
     * inspect cannot resolve. The return value is the number of referenced ids, whether or not
     * they resolved.
     */
    private static int blueprints(CommandSourceStack source, ResourceLocation dungeonId) {
        DungeonDefinition definition = DungeonDefinitionManager.INSTANCE.get(dungeonId).orElse(null);
        if (definition == null) {
            source.sendFailure(Component.literal("Unknown dungeon definition: " + dungeonId));
            return 0;
        }
        Set<ResourceLocation> ids = DungeonBlueprintCatalog.referencedBlueprints(definition);
        source.sendSuccess(() -> Component.literal("Blueprints for " + dungeonId + " (" + ids.size() + "):"), false);
        for (ResourceLocation id : ids) {
            Optional<DungeonBlueprintCatalog.BlueprintInfo> info = DungeonBlueprintCatalog.inspect(source.getLevel(), id);
            // An empty result covers any blueprint that inspect cannot load in this level.
            if (info.isEmpty()) {
                source.sendFailure(Component.literal(" - MISSING " + id));
            } else {
                DungeonBlueprintCatalog.BlueprintInfo value = info.get();
                source.sendSuccess(() -> Component.literal(" - " + id
                        + " " + value.sizeString() + " markers=" + value.markerSummary()), false);
            }
        }
        return ids.size();
    }

    /**
     * Returns 1 when the blueprint resolves and 0 with a failure message when it does not.
     */
    private static int inspectBlueprint(CommandSourceStack source, ResourceLocation id) {
        Optional<DungeonBlueprintCatalog.BlueprintInfo> info = DungeonBlueprintCatalog.inspect(source.getLevel(), id);
        if (info.isEmpty()) {
            source.sendFailure(Component.literal("Missing structure blueprint: " + id));
            return 0;
        }
        DungeonBlueprintCatalog.BlueprintInfo value = info.get();
        source.sendSuccess(() -> Component.literal("Blueprint " + id + " | size=" + value.sizeString()
                + " | markers=" + value.markerSummary()), false);
        return 1;
    }

    /**
     * Returns whatever DungeonGenerationJobs.start returns for this definition, start block and
     * seed.
     */
    private static int generate(CommandSourceStack source, ResourceLocation id, Long requestedSeed) {
        DungeonDefinition definition = DungeonDefinitionManager.INSTANCE.get(id).orElse(null);
        if (definition == null) {
            source.sendFailure(Component.literal("Unknown dungeon definition: " + id));
            return 0;
        }
        // With no seed typed, the seed is the world seed XORed with the packed position of the
        // caller's block. Repeating the command from the same block in the same world therefore
        // gives the same seed, and other blocks give different ones. A typed seed such as 42 is
        // used unchanged.
        long seed = requestedSeed != null
                ? requestedSeed
                : source.getLevel().getSeed() ^ BlockPos.containing(source.getPosition()).asLong();
        // This is the same block whose packed position feeds the derived seed.
        BlockPos start = BlockPos.containing(source.getPosition());
        return DungeonGenerationJobs.start(source, definition, start, seed);
    }

    /**
     * Places the blueprint with its origin at the block that contains the caller's position. The
     * success message is sent with its second argument set to true, which lets other operators see
     * it too; the other handlers here pass false.
     */
    private static int placeBlueprint(CommandSourceStack source, ResourceLocation id, Rotation rotation) {
        BlockPos origin = BlockPos.containing(source.getPosition());
        boolean placed = DungeonBlueprintCatalog.placeDebug(source.getLevel(), id, origin, rotation);
        if (!placed) {
            source.sendFailure(Component.literal("Could not place blueprint " + id + ". Check that it exists and is valid."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Placed " + id + " at " + origin.toShortString()
                + " rotation=" + rotation + ". Technical Dungeon Director markers were intentionally left visible."), true);
        return 1;
    }
}
