/*
 * Keeps a registry of gates indexed four ways: by id, by position, by stored 7-symbol address and
 * by the 9-symbol local address derived from it. insert and remove update all four maps together,
 * so a lookup by any key finds the same entry. register returns or replaces the entry at a
 * position and draws a fresh address from a generator seeded by the gate id, retrying until the
 * address is unused.
 */
package com.welbelix.wayfarer.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class GateDirectory {
    public record Entry(UUID id, long position, GateAddress address) {}

    private final Map<UUID, Entry> ids = new HashMap<>();
    private final Map<Long, Entry> positions = new HashMap<>();
    /** Stored 7-symbol addresses. */
    private final Map<String, Entry> addresses = new HashMap<>();
    /** Local dial addresses: first six symbols, then deterministic fillers, then origin. */
    private final Map<String, Entry> localAddresses = new HashMap<>();

    /** Derives the 9-symbol local address from the first six stored symbols. */
    public static GateAddress localAddress(Entry entry) {
        int[] symbols = Arrays.copyOf(entry.address.symbols(), 9);
        boolean[] used = new boolean[GateAddress.SYMBOL_COUNT];
        // Fills slots 6 and 7 with the two smallest symbols not among the first six, so stored {1,
        // 2, 3, 5, 8, 9, 0} becomes {1, 2, 3, 5, 8, 9, 4, 6, 0}.
        for (int i = 0; i < 6; i++) used[symbols[i]] = true;

        int candidate = 1;
        for (int i = 6; i < 8; i++) {
            while (used[candidate]) candidate++;
            symbols[i] = candidate;
            used[candidate] = true;
        }
        symbols[8] = GateAddress.ORIGIN;
        return new GateAddress(symbols);
    }

    private static String key(GateAddress address) { return Arrays.toString(address.symbols()); }

    public Entry at(long position) { return positions.get(position); }
    public Entry find(GateAddress address) {
        // Nine-symbol addresses are looked up as local addresses, and any other length as stored
        // ones.
        return address.length() == 9
                ? localAddresses.get(key(address)) : addresses.get(key(address));
    }

    public Collection<Entry> entries() { return List.copyOf(ids.values()); }

    /** Inserts a persisted gate with its stored address. */
    public boolean restore(UUID id, long position, int[] symbols) {
        GateAddress parsed;
        try { parsed = new GateAddress(symbols); }
        catch (IllegalArgumentException ignored) { return false; }

        // Rejects without changing anything when the symbols are invalid, not 7 long, or clash
        // with an existing id, position or address.
        if (parsed.length() != 7
                || ids.containsKey(id) || positions.containsKey(position)
                || addresses.containsKey(key(parsed))) return false;
        insert(new Entry(id, position, parsed));
        return true;
    }

    private void insert(Entry entry) {
        ids.put(entry.id, entry);
        positions.put(entry.position, entry);
        addresses.put(key(entry.address), entry);
        localAddresses.put(key(localAddress(entry)), entry);
    }

    public Entry register(UUID requestedId, long position) {
        Entry existing = positions.get(position);
        // The same or an unspecified id at an occupied position returns the existing entry; a
        // different id evicts it first.
        if (existing != null && (requestedId == null || existing.id.equals(requestedId))) return existing;
        if (existing != null) remove(existing.id, position);
        UUID id = requestedId != null ? requestedId : UUID.randomUUID();
        while (ids.containsKey(id)) id = UUID.randomUUID();

        // Seeding from the id makes the address sequence repeat for the same id.
        Random random = new Random(id.getMostSignificantBits() ^ id.getLeastSignificantBits());
        int[] pool = new int[GateAddress.SYMBOL_COUNT - 1];
        for (int i = 0; i < pool.length; i++) pool[i] = i + 1;

        GateAddress address;
        do {
            // A partial Fisher-Yates shuffle turns the first six pool slots into distinct random
            // symbols from 1 to 38; a retry keeps shuffling the already permuted pool.
            for (int chosen = 0; chosen < 6; chosen++) {
                int swap = chosen + random.nextInt(pool.length - chosen);
                int value = pool[chosen];
                pool[chosen] = pool[swap];
                pool[swap] = value;
            }
            int[] symbols = Arrays.copyOf(pool, 7);
            symbols[6] = GateAddress.ORIGIN;
            address = new GateAddress(symbols);
        } while (addresses.containsKey(key(address)));
        Entry entry = new Entry(id, position, address);
        insert(entry);
        return entry;
    }

    public boolean remove(UUID id, long position) {
        Entry entry = ids.get(id);
        if (entry == null || entry.position != position) return false;
        ids.remove(id);
        positions.remove(position);
        addresses.remove(key(entry.address));
        localAddresses.remove(key(localAddress(entry)));
        return true;
    }
}
