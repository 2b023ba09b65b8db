/*
 * Assigns each endpoint, a dimension and a position, one unique address of a fixed length of 7 or
 * 9 symbols. The endpoint map and the address map are updated together. register keeps an
 * endpoint's route for the same gate; otherwise it replaces that route with a preferred address if
 * one is free, or with one drawn from a generator seeded by gate, position and dimension.
 */
package com.welbelix.wayfarer.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Assigns unique addresses to gate endpoints. */
public final class GateRouteDirectory {
    /** Dimension and packed position of a gate. */
    public record Endpoint(String dimension, long position) {}
    public record Route(java.util.UUID gate, Endpoint endpoint, GateAddress address) {}

    private final int length;

    public GateRouteDirectory() { this(7); }

    public GateRouteDirectory(int length) {
        if (length != 7 && length != 9) {
            throw new IllegalArgumentException("Route length must be 7 or 9");
        }
        this.length = length;
    }

    /** Keeps entries in insertion order. */
    private final Map<Endpoint, Route> places = new java.util.LinkedHashMap<>();
    /**
     * Keyed by the address's string form, since arrays compare by identity.
     */
    private final Map<String, Route> addresses = new HashMap<>();

    private static String key(GateAddress a) { return Arrays.toString(a.symbols()); }
    public Collection<Route> entries() { return List.copyOf(places.values()); }
    public Route find(GateAddress address) { return addresses.get(key(address)); }
    public Route at(Endpoint endpoint) { return places.get(endpoint); }

    public boolean restore(java.util.UUID gate, Endpoint endpoint, int[] symbols) {
        GateAddress address;
        try { address = new GateAddress(symbols); } catch (IllegalArgumentException ignored) { return false; }
        // Rejects without change on an invalid or wrong-length address, a blank dimension, or an
        // endpoint or address already taken.
        if (address.length() != length || endpoint.dimension.isBlank()
                || places.containsKey(endpoint) || addresses.containsKey(key(address))) return false;
        Route route = new Route(gate, endpoint, address);
        places.put(endpoint, route);
        addresses.put(key(address), route);
        return true;
    }

    public Route register(java.util.UUID gate, Endpoint endpoint) {
        return register(gate, endpoint, null);
    }

    public Route register(java.util.UUID gate, Endpoint endpoint, GateAddress preferred) {
        Route existing = places.get(endpoint);
        if (existing != null && existing.gate.equals(gate)) return existing;
        // A different gate at the endpoint is evicted before the new route is chosen.
        if (existing != null) remove(existing.gate, endpoint);
        // A preferred address of the wrong length or already in use falls through to a generated
        // one.
        if (preferred != null && preferred.length() == length && !addresses.containsKey(key(preferred))) {
            Route route = new Route(gate, endpoint, preferred);
            places.put(endpoint, route);
            addresses.put(key(preferred), route);
            return route;
        }

        // The same gate, position and dimension always yield the same sequence of candidate
        // addresses.
        Random random = new Random(gate.getMostSignificantBits() ^ gate.getLeastSignificantBits()
                ^ endpoint.position ^ ((long) endpoint.dimension.hashCode() << 32));
        int[] pool = new int[GateAddress.SYMBOL_COUNT - 1];
        for (int i = 0; i < pool.length; i++) pool[i] = i + 1;
        GateAddress address;
        do {
            // Shuffles only the first length − 1 slots into distinct symbols from 1 to 38; each
            // retry continues from the permuted pool.
            for (int i = 0; i < length - 1; i++) {
                int swap = i + random.nextInt(pool.length - i), value = pool[i];
                pool[i] = pool[swap];
                pool[swap] = value;
            }
            int[] symbols = Arrays.copyOf(pool, length);
            symbols[length - 1] = GateAddress.ORIGIN;
            address = new GateAddress(symbols);
        } while (addresses.containsKey(key(address)));
        Route route = new Route(gate, endpoint, address);
        places.put(endpoint, route);
        addresses.put(key(address), route);
        return route;
    }

    public boolean remove(java.util.UUID gate, Endpoint endpoint) {
        Route route = places.get(endpoint);
        // Only the gate that owns the route can remove it.
        if (route == null || !route.gate.equals(gate)) return false;
        places.remove(endpoint);
        addresses.remove(key(route.address));
        return true;
    }
}
