// Stand-in for NeoForge (not the real code): only what this mod uses.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

// Keeps the forced chunks per level and owner; the stand-in worlds keep chunks in memory, so forcing only records.
public final class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<Object, TicketSet>> tickets = new HashMap<>();
    boolean registered;

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public TicketController(ResourceLocation id) {
        this(id, null);
    }

    public ResourceLocation id() {
        return id;
    }

    public LoadingValidationCallback callback() {
        return callback;
    }

    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner, chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner, chunkX, chunkZ, add, ticking);
    }

    private synchronized boolean force(ServerLevel level, Object owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!registered) {
            throw new IllegalStateException("Cannot use non-registered ticket controller " + id);
        }
        long chunk = ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
        Map<Object, TicketSet> byOwner = tickets.computeIfAbsent(level, l -> new HashMap<>());
        if (add) {
            TicketSet set = byOwner.computeIfAbsent(owner, o -> new TicketSet(new LongOpenHashSet(), new LongOpenHashSet()));
            return (ticking ? set.ticking() : set.nonTicking()).add(chunk);
        }
        TicketSet set = byOwner.get(owner);
        if (set == null) {
            return false;
        }
        boolean changed = (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
        if (set.ticking().isEmpty() && set.nonTicking().isEmpty()) {
            byOwner.remove(owner);
        }
        return changed;
    }

    // The tickets this controller holds in a level, as handed to the validation callback on load.
    public synchronized TicketHelper helper(ServerLevel level) {
        return new TicketHelper(this, level);
    }

    synchronized Map<Object, TicketSet> tickets(ServerLevel level) {
        return tickets.computeIfAbsent(level, l -> new HashMap<>());
    }

    public record TicketSet(LongSet nonTicking, LongSet ticking) {
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    public static final class TicketHelper {
        private final TicketController controller;
        private final ServerLevel level;

        TicketHelper(TicketController controller, ServerLevel level) {
            this.controller = controller;
            this.level = level;
        }

        public Map<BlockPos, TicketSet> getBlockTickets() {
            return owners(BlockPos.class);
        }

        public Map<UUID, TicketSet> getEntityTickets() {
            return owners(UUID.class);
        }

        @SuppressWarnings("unchecked")
        private <K> Map<K, TicketSet> owners(Class<K> type) {
            Map<K, TicketSet> out = new HashMap<>();
            for (Map.Entry<Object, TicketSet> e : controller.tickets(level).entrySet()) {
                if (type.isInstance(e.getKey())) {
                    out.put((K) e.getKey(), e.getValue());
                }
            }
            return Collections.unmodifiableMap(out);
        }

        public void removeAllTickets(BlockPos owner) {
            controller.tickets(level).remove(owner);
        }

        public void removeAllTickets(UUID owner) {
            controller.tickets(level).remove(owner);
        }
    }
}
