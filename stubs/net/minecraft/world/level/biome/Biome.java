// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.biome;

// No world generation: every position lies in one plains-like biome.
public class Biome {
    public static final Biome PLAINS = new Biome(0x91BD59, 0x77AB2F, 0x3F76E4);
    private final int grassColor;
    private final int foliageColor;
    private final int waterColor;

    public Biome(int grassColor, int foliageColor, int waterColor) {
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.waterColor = waterColor;
    }

    public int getGrassColor(double x, double z) {
        return grassColor;
    }

    public int getFoliageColor() {
        return foliageColor;
    }

    public int getWaterColor() {
        return waterColor;
    }
}
