// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** A sub-level on the server side. */
public class ServerSubLevel extends SubLevel {
    public ServerSubLevel(ServerLevel level, UUID id, int plotX, int plotZ, ChunkPos firstChunk) {
        super(level, id, plotX, plotZ, firstChunk);
    }
}
