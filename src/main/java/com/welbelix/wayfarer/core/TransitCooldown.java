/*
 * Blocks each player from another transit for TICKS ticks after arrived is called. ready turns
 * true once now reaches that arrival time plus TICKS.
 */
package com.welbelix.wayfarer.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class TransitCooldown {
    public static final int TICKS = 20;

    private final Map<UUID, Long> until = new HashMap<>();
    private long lastCleanup = Long.MIN_VALUE;

    public boolean ready(UUID player, long now) {
        // Expired entries are pruned on the first call and then at most once per TICKS.
        if (lastCleanup == Long.MIN_VALUE || now - lastCleanup >= TICKS) {
            until.values().removeIf(value -> value <= now);
            lastCleanup = now;
        }
        return until.getOrDefault(player, Long.MIN_VALUE) <= now;
    }

    public void arrived(UUID player, long now) {
        until.put(player, now + TICKS);
    }
}
