// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 8368696);
    public static final MapColor SAND = new MapColor(2, 16247203);
    public static final MapColor FIRE = new MapColor(4, 16711680);
    public static final MapColor PLANT = new MapColor(7, 31744);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor WATER = new MapColor(12, 4210943);
    public static final MapColor QUARTZ = new MapColor(14, 16776437);
    public static final MapColor NETHER = new MapColor(35, 7340544);
    public static final MapColor DEEPSLATE = new MapColor(59, 6579300);
    public final int col;
    public final int id;

    /**
     * Minecraft also stores each colour in a by-id table, but here none is kept.
     */
    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
