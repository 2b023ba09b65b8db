// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.chunk.status;

// Chunks here are always complete, so FULL is the only status.
public class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus("full");
    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
