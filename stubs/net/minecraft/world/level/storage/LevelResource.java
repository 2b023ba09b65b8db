// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource GENERATED_DIR = new LevelResource("generated");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
