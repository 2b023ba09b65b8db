// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server.level;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.ticks.LevelTicks;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final LevelTicks<Block> blockTicks = new LevelTicks<>(area -> { });
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>(area -> { });
    private final Set<Long> forcedChunks = new LinkedHashSet<>();
    private final Map<BlockPos, ResourceLocation> structures = new LinkedHashMap<>();
    private BlockPos sharedSpawnPos = BlockPos.ZERO;
    private float sharedSpawnAngle;
    private int clearWeatherTime;
    private int weatherTime;
    private boolean raining;
    private boolean thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(server.getDimensionPath(dimension).resolve("data"), registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public LevelTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    public boolean setChunkForced(int x, int z, boolean add) {
        long pos = ChunkPos.asLong(x, z);
        // The chunk is only remembered in a set. The game also adds a forced chunk ticket and
        // keeps forced chunks in saved data.
        return add ? forcedChunks.add(pos) : forcedChunks.remove(pos);
    }

    // Every chunk of a stand-in level is loaded and ticking.
    public boolean shouldTickBlocksAt(long chunkPos) {
        return true;
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    // Keeps a structure placed in this level at its start, as the game keeps structure starts in its chunks.
    public void addStructure(ResourceLocation structure, BlockPos start) {
        structures.put(start.immutable(), structure);
    }

    // The nearest kept structure within radius chunks whose structure is in the tag (read from the data).
    public BlockPos findNearestMapStructure(TagKey<Structure> structureTag, BlockPos pos, int radius, boolean skipKnownStructures) {
        // skipKnownStructures is ignored here. The game uses it to pass over structures that were
        // already found, as explorer maps do.
        Set<ResourceLocation> members = structureTag(structureTag.location(), new LinkedHashSet<>());
        BlockPos nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        for (Map.Entry<BlockPos, ResourceLocation> entry : structures.entrySet()) {
            long dx = entry.getKey().getX() - pos.getX();
            long dz = entry.getKey().getZ() - pos.getZ();
            boolean inRange = Math.max(Math.abs((entry.getKey().getX() >> 4) - (pos.getX() >> 4)), Math.abs((entry.getKey().getZ() >> 4) - (pos.getZ() >> 4))) <= radius;
            if (inRange && members.contains(entry.getValue()) && dx * dx + dz * dz < nearestDistance) {
                nearest = entry.getKey();
                nearestDistance = dx * dx + dz * dz;
            }
        }
        return nearest;
    }

    // A structure tag's members from data/<namespace>/tags/worldgen/structure, with the tags it names.
    private Set<ResourceLocation> structureTag(ResourceLocation tag, Set<ResourceLocation> members) {
        // Only one file is read for the tag, so tag files from several packs are not merged and
        // "replace" is not looked at. The game's tag loading merges the files from all packs.
        Optional<Resource> file = server.getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath(tag.getNamespace(), "tags/worldgen/structure/" + tag.getPath() + ".json"));
        if (file.isEmpty()) return members;
        try (Reader reader = file.get().openAsReader()) {
            for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                if (id.startsWith("#")) structureTag(ResourceLocation.parse(id.substring(1)), members);
                else members.add(ResourceLocation.parse(id));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return members;
    }

    public void save() {
        // Only the saved data is written. The game's level save also writes chunks and entities.
        dataStorage.save();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : super.players()) {
            if (p instanceof ServerPlayer sp) out.add(sp);
        }
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (predicate.test(p)) out.add(p);
        }
        return out;
    }

    // Adds a player that joins through the player list.
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    // Takes a player out of this level at once (a dimension change), not at the next tick.
    public void removePlayerImmediately(ServerPlayer player, net.minecraft.world.entity.Entity.RemovalReason reason) {
        player.remove(reason);
        entities.remove(player);
    }

    // Adds an entity that arrives by teleport from another level.
    public void addDuringTeleport(net.minecraft.world.entity.Entity entity) {
        addFreshEntity(entity);
    }

    // No client sees particles here: nothing is sent.
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        // The game returns the number of players the particles were sent to. Here it is always 0.
        return 0;
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    public float getSharedSpawnAngle() {
        return sharedSpawnAngle;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.sharedSpawnPos = pos.immutable();
        this.sharedSpawnAngle = angle;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.weatherTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    public boolean isRaining() {
        // Returns the flag exactly as last set. In the game, isRaining is true only once the rain
        // level, which changes gradually over ticks, passes 0.2.
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        super.sendBlockUpdated(pos, oldState, newState, flags);
    }

    @Override
    public void updateNeighborsAt(BlockPos pos, Block block) {
        super.updateNeighborsAt(pos, block);
    }

    @Override
    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction skip) {
        super.updateNeighborsAtExceptFromFacing(pos, block, skip);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }

    @Override
    public void tick() {
        super.tick();
        track();
    }

    // The game's entity tracking: a player sees an entity while within its type's tracking range (in chunks)
    // across, and stops seeing it when it moves out of range, leaves the level or the entity is gone.
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    private void track() {
        Set<ServerPlayer> present = new HashSet<>(players());
        Set<Entity> here = new HashSet<>(entities);
        for (Entity entity : here) {
            Set<ServerPlayer> seen = seenBy.computeIfAbsent(entity, e -> new HashSet<>());
            // The range is the type's tracking range alone. The game also takes the largest range
            // among the passengers and caps the range at the server's view distance.
            double range = entity.getType().clientTrackingRange() * 16.0;
            Set<ServerPlayer> players = present;
            if (!seen.isEmpty()) {
                players = new HashSet<>(seen);
                players.addAll(present);
            }
            for (ServerPlayer player : players) {
                double dx = player.getX() - entity.getX();
                double dz = player.getZ() - entity.getZ();
                // Unlike the game, this check never asks entity.broadcastToPlayer, and it never
                // checks whether the player tracks the entity's chunk.
                boolean near = player != entity && present.contains(player) && !entity.isRemoved() && dx * dx + dz * dz <= range * range;
                if (near && seen.add(player)) entity.startSeenByPlayer(player);
                else if (!near && seen.remove(player)) entity.stopSeenByPlayer(player);
            }
        }
        for (Iterator<Map.Entry<Entity, Set<ServerPlayer>>> it = seenBy.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Entity, Set<ServerPlayer>> entry = it.next();
            if (here.contains(entry.getKey())) continue;
            entry.getValue().forEach(entry.getKey()::stopSeenByPlayer);
            it.remove();
        }
    }
}
