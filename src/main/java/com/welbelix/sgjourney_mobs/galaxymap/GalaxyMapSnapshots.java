/*
 * Caches one map snapshot per server in a weak map and recaptures it from the save data at most
 * once per 20 ticks of overworld game time.
 */
package com.welbelix.sgjourney_mobs.galaxymap;

import com.welbelix.sgjourney_mobs.galaxy.GalaxySaveData;

import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

final class GalaxyMapSnapshots {
    private record Cache(long tick, GalaxyMapSnapshot snapshot) {}
    private static final WeakHashMap<MinecraftServer, Cache> CACHE = new WeakHashMap<>();

    private GalaxyMapSnapshots() {}

    static GalaxyMapSnapshot current(ServerLevel level) {
        MinecraftServer server = level.getServer();
        long now = server.overworld().getGameTime();
        Cache old = CACHE.get(server);
        // Reuses the cache only if time has not gone backwards and fewer than 20 ticks have passed
        // since the capture.
        if (old != null && now >= old.tick && now - old.tick < 20) {
            return old.snapshot;
        }

        GalaxyMapSnapshot value = GalaxyMapSnapshot.capture(GalaxySaveData.get(level));
        // An unchanged capture keeps the old instance, so equal content returns the same object.
        if (old != null && value.equals(old.snapshot)) value = old.snapshot;
        CACHE.put(server, new Cache(now, value));
        return value;
    }
}
