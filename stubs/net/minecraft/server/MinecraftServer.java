// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

// The host constructs the server, adds its levels and calls tick() 20 times a second (firing the
// NeoForge server tick events around it); console lines go through getCommands().
public class MinecraftServer implements CommandSource, Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path worldPath;
    private final RegistryAccess registryAccess;
    private final ResourceManager resourceManager;
    private final StructureTemplateManager structureTemplateManager;
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer(Path worldPath, RegistryAccess registryAccess, ResourceManager resourceManager) {
        this.worldPath = worldPath;
        this.registryAccess = registryAccess;
        this.resourceManager = resourceManager;
        this.structureTemplateManager = new StructureTemplateManager(resourceManager, getWorldPath(LevelResource.GENERATED_DIR));
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void addLevel(ResourceKey<Level> dimension, ServerLevel level) {
        levels.put(dimension, level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    // Stand-in helper: where a dimension keeps its files (world/ for the overworld, as in the game).
    public Path getDimensionPath(ResourceKey<Level> dimension) {
        if (dimension.equals(Level.OVERWORLD)) return worldPath;
        return worldPath.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        Vec3 position = overworld == null ? Vec3.ZERO : Vec3.atLowerCornerOf(overworld.getSharedSpawnPos());
        return new CommandSourceStack(this, position, overworld, 4, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    // Runs at once on the server thread, otherwise at the start of the next tick.
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void tick() {
        // Whichever thread calls tick becomes the server thread that isSameThread checks. Before
        // the first tick, it is the thread that built the server. The game instead keeps one fixed
        // server thread.
        serverThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ++tickCount;
        // Here levels always have time left. The game's supplier turns false once the tick's time
        // budget runs out.
        BooleanSupplier hasTime = () -> true;
        for (ServerLevel level : levels.values()) level.tick(hasTime);
        playerList.tick();
    }

    // Saves the saved data of every level; the host calls it when the console types stop.
    public void stopServer() {
        // Only each level's saved data is written here. The game's stopServer also saves players
        // and chunks and closes the levels.
        for (ServerLevel level : levels.values()) level.save();
    }
}
