// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A record of three fields here; the game's dimension type carries many more settings.
 */
public record DimensionType(double coordinateScale, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(1.0, -64, 384);
    public static final DimensionType NETHER = new DimensionType(8.0, 0, 256);
    public static final DimensionType END = new DimensionType(1.0, 0, 256);

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldRoot) {
        if (dimension == Level.OVERWORLD) {
            return worldRoot;
        }
        if (dimension == Level.END) {
            return worldRoot.resolve("DIM1");
        }
        if (dimension == Level.NETHER) {
            return worldRoot.resolve("DIM-1");
        }
        return worldRoot.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }
}
