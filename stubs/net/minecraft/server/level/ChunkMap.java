// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.List;

public class ChunkMap {
    private static final double TRACKING_RANGE = 10 * 16;
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    // NeoForge addition: the other players of the level within the view distance (10 chunks).
    public List<ServerPlayer> getPlayersWatching(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - entity.getX();
            double dz = player.getZ() - entity.getZ();
            if (player != entity && dx * dx + dz * dz <= TRACKING_RANGE * TRACKING_RANGE) out.add(player);
        }
        return out;
    }
}
