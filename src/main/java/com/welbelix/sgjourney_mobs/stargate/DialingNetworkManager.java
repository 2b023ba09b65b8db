/*
 * Sources publish a status snapshot under their dimension and frequency, and receivers poll that
 * same pair to get signal loss, one connected snapshot, or a frequency conflict. All three
 * operations share one static map of maps. Stale entries are pruned only inside receive, when that
 * dimension and frequency is polled. Removal takes no frequency, so it scans every frequency in
 * the dimension.
 */
package com.welbelix.sgjourney_mobs.stargate;

import com.welbelix.sgjourney_mobs.block_entities.stargate.DialingComputerBlockEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Server-side broadcast bus for dialing network frequencies.
 *
 * Published snapshots expire after a few ticks, so sources that stop publishing
 * fall back to signal loss.
 */
public final class DialingNetworkManager {
    public enum LinkState {
        SIGNAL_LOST,
        CONNECTED,
        FREQUENCY_CONFLICT
    }

    /**
     * Age is compared with a strict greater-than: a broadcast stamped at tick 100 still counts at
     * tick 110 and is dropped at tick 111.
     */
    private static final long STALE_AFTER_TICKS = 10L;
    /**
     * The inner map is keyed by source position, so a source that publishes again replaces its own
     * entry instead of adding a second one that would read as a conflict.
     */
    private static final Map<NetworkKey, Map<BlockPos, Broadcast>> BROADCASTS = new HashMap<>();

    private DialingNetworkManager() {
    }

    public static void publish(ResourceKey<Level> dimension, BlockPos source, int frequency, long gameTime, Snapshot snapshot) {
        NetworkKey key = new NetworkKey(dimension, frequency);
        // The position is stored immutable so a reused mutable BlockPos cannot alter the key
        // later. The snapshot is copied so the stored address array is not shared with the caller.
        BROADCASTS.computeIfAbsent(key, ignored -> new HashMap<>()).put(source.immutable(), new Broadcast(gameTime, snapshot.copy()));
    }

    public static void remove(ResourceKey<Level> dimension, BlockPos source) {
        // A source may have published on any frequency, so every frequency entry in the dimension
        // is checked. Inner maps left empty are removed, so receive takes its null path.
        Iterator<Map.Entry<NetworkKey, Map<BlockPos, Broadcast>>> iterator = BROADCASTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<NetworkKey, Map<BlockPos, Broadcast>> entry = iterator.next();
            if (!entry.getKey().dimension().equals(dimension)) {
                continue;
            }
            Map<BlockPos, Broadcast> sources = entry.getValue();
            sources.remove(source);
            if (sources.isEmpty()) {
                iterator.remove();
            }
        }
    }

    public static Reception receive(ResourceKey<Level> dimension, int frequency, long gameTime) {
        NetworkKey key = new NetworkKey(dimension, frequency);
        Map<BlockPos, Broadcast> sources = BROADCASTS.get(key);
        if (sources == null) {
            return Reception.signalLost();
        }

        // Pruning uses the caller's game time.
        sources.entrySet().removeIf(entry -> gameTime - entry.getValue().gameTime() > STALE_AFTER_TICKS);
        if (sources.isEmpty()) {
            BROADCASTS.remove(key);
            return Reception.signalLost();
        }

        // Two or more live sources on one dimension and frequency produce a conflict with an empty
        // snapshot, and neither source's data is returned.
        if (sources.size() > 1) {
            return Reception.conflict();
        }

        // Exactly one source remains here, and the receiver gets a fresh copy of its snapshot.
        return Reception.connected(sources.values().iterator().next().snapshot().copy());
    }

    private record NetworkKey(ResourceKey<Level> dimension, int frequency) {
    }

    private record Broadcast(long gameTime, Snapshot snapshot) {
    }

    public record Snapshot(DialingComputerBlockEntity.ComputerStatus status,
                           int interfaceTier,
                           long energyStored,
                           long energyTarget,
                           boolean connected,
                           boolean outgoing,
                           boolean wormholeOpen,
                           int chevronsEngaged,
                           int openTime,
                           int irisState,
                           int irisDurability,
                           int irisMaxDurability,
                           String destinationName,
                           int[] address,
                           String pointOfOrigin,
                           String symbols) {
        /**
         * Null strings become empty strings and the address array is copied, so a snapshot never
         * holds a null field or the caller's array.
         */
        public Snapshot {
            destinationName = destinationName == null ? "" : destinationName;
            address = address == null ? new int[0] : Arrays.copyOf(address, address.length);
            pointOfOrigin = pointOfOrigin == null ? "" : pointOfOrigin;
            symbols = symbols == null ? "" : symbols;
        }

        /**
         * The compact constructor duplicates the address array, so the copy shares no array with
         * this snapshot.
         */
        public Snapshot copy() {
            return new Snapshot(status, interfaceTier, energyStored, energyTarget, connected, outgoing, wormholeOpen,
                    chevronsEngaged, openTime, irisState, irisDurability, irisMaxDurability, destinationName,
                    address, pointOfOrigin, symbols);
        }

        public static Snapshot empty() {
            return new Snapshot(DialingComputerBlockEntity.ComputerStatus.IDLE, 0, 0L, 0L,
                    false, false, false, 0, 0, 0, 0, 0, "", new int[0], "", "");
        }
    }

    public record Reception(LinkState state, Snapshot snapshot) {
        public static Reception signalLost() {
            return new Reception(LinkState.SIGNAL_LOST, Snapshot.empty());
        }

        public static Reception conflict() {
            return new Reception(LinkState.FREQUENCY_CONFLICT, Snapshot.empty());
        }

        public static Reception connected(Snapshot snapshot) {
            return new Reception(LinkState.CONNECTED, snapshot);
        }
    }
}
