// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server.commands;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

// Reduced form: only "place structure <id> <x> <y> <z>", for jigsaw structures. The structure's
// start pool picks the start template (by weight), which is placed unrotated with its corner at
// x, z and at the structure's absolute start height (the given y when it has none), and the level
// keeps the structure there. No further jigsaw pieces, no terrain adaptation.
public class PlaceCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The game's command takes the structure as a registry key and one optional position,
        // which allows relative coordinates and defaults to the source's position. This stub
        // requires three plain integers.
        dispatcher.register(Commands.literal("place").requires(source -> source.hasPermission(2))
                .then(Commands.literal("structure")
                        .then(Commands.argument("structure", ResourceLocationArgument.id())
                                .then(Commands.argument("x", IntegerArgumentType.integer())
                                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                                        .executes(context -> placeStructure(context.getSource(),
                                                                ResourceLocationArgument.getId(context, "structure"),
                                                                new BlockPos(IntegerArgumentType.getInteger(context, "x"),
                                                                        IntegerArgumentType.getInteger(context, "y"),
                                                                        IntegerArgumentType.getInteger(context, "z"))))))))));
    }

    private static int placeStructure(CommandSourceStack source, ResourceLocation id, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        ResourceManager resources = source.getServer().getResourceManager();
        JsonObject structure = json(resources, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "worldgen/structure/" + id.getPath() + ".json"))
                .orElseThrow(() -> new CommandSyntaxException("There is no structure with type \"" + id + "\""));
        if (!"minecraft:jigsaw".equals(ResourceLocation.parse(structure.get("type").getAsString()).toString()) || !structure.has("start_pool")) {
            throw failed();
        }
        ResourceLocation poolId = ResourceLocation.parse(structure.get("start_pool").getAsString());
        JsonObject pool = json(resources, ResourceLocation.fromNamespaceAndPath(poolId.getNamespace(), "worldgen/template_pool/" + poolId.getPath() + ".json"))
                .orElseThrow(PlaceCommand::failed);
        List<ResourceLocation> weighted = new ArrayList<>();
        for (JsonElement entry : pool.getAsJsonArray("elements")) {
            JsonObject element = entry.getAsJsonObject().getAsJsonObject("element");
            // Only elements with a location can be drawn, and a weight of 3 adds that location
            // three times. The game's pools can also pick empty, list and feature elements.
            if (element.has("location")) {
                int weight = entry.getAsJsonObject().has("weight") ? entry.getAsJsonObject().get("weight").getAsInt() : 1;
                for (int i = 0; i < weight; i++) weighted.add(ResourceLocation.parse(element.get("location").getAsString()));
            }
        }
        if (weighted.isEmpty()) {
            throw failed();
        }
        ResourceLocation location = weighted.get(level.random.nextInt(weighted.size()));
        Optional<StructureTemplate> template = source.getServer().getStructureManager().get(location);
        int y = structure.has("start_height") && structure.getAsJsonObject("start_height").has("absolute")
                ? structure.getAsJsonObject("start_height").get("absolute").getAsInt() : pos.getY();
        BlockPos start = new BlockPos(pos.getX(), y, pos.getZ());
        if (template.isEmpty() || !template.get().placeInWorld(level, start, start, new StructurePlaceSettings(), level.random, 2)) {
            throw failed();
        }
        // Recording the start is what lets ServerLevel.findNearestMapStructure find this structure
        // later. Structures that were not placed this way are never found here.
        level.addStructure(id, start);
        source.sendSuccess(() -> Component.translatable("commands.place.structure.success", id.toString(), start.getX(), start.getY(), start.getZ()), true);
        return 1;
    }

    private static Optional<JsonObject> json(ResourceManager resources, ResourceLocation file) {
        Optional<Resource> resource = resources.getResource(file);
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (Reader reader = resource.get().openAsReader()) {
            return Optional.of(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    private static CommandSyntaxException failed() {
        return new CommandSyntaxException("Failed to place structure");
    }
}
