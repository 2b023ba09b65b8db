// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

// Every chunk of a stand-in level is present; tickets are only counted, per chunk.
public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final Map<Long, Map<TicketKey, Integer>> tickets = new LinkedHashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfAbsent(pos.toLong(), k -> new LinkedHashMap<>()).merge(new TicketKey(type, value, distance), 1, Integer::sum);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        Map<TicketKey, Integer> atPos = tickets.get(pos.toLong());
        if (atPos == null) return;
        atPos.computeIfPresent(new TicketKey(type, value, distance), (k, n) -> n > 1 ? n - 1 : null);
        if (atPos.isEmpty()) tickets.remove(pos.toLong());
    }

    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunk(x, z);
    }

    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(ChunkResult.of(level.getChunk(x, z)));
    }

    // Sends to the watching players and the entity itself; there is no client, so this only reaches the connection.
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : chunkMap.getPlayersWatching(entity)) {
            if (player.connection != null) player.connection.send(packet);
        }
        if (entity instanceof ServerPlayer player && player.connection != null) player.connection.send(packet);
    }

    private record TicketKey(TicketType<?> type, Object value, int distance) {
    }
}
