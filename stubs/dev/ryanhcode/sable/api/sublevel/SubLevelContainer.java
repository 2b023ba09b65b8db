// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.physics.PhysicsSystem;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * A level's sub-levels. Each owns one plot of the plot grid, a square of chunks far out in the same level where its
 * blocks are kept; plot (x, z) starts at chunk ORIGIN + (x, z) shifted by the log plot size.
 */
public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();
    private static final ChunkPos ORIGIN = new ChunkPos(400_000, 400_000);
    private static final int LOG_PLOT_SIZE = 4;
    private final Level level;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final PhysicsSystem physics = new PhysicsSystem();
    private final SubLevelTrackingSystem tracking;

    private SubLevelContainer(Level level) {
        this.level = level;
        this.tracking = new SubLevelTrackingSystem(level);
    }

    public static synchronized SubLevelContainer getContainer(Level level) {
        return CONTAINERS.computeIfAbsent(level, SubLevelContainer::new);
    }

    public static SubLevelContainer getContainer(ServerLevel level) {
        return getContainer((Level) level);
    }

    public List<SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }

    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    public SubLevel getSubLevel(int plotX, int plotZ) {
        return subLevels.values().stream().filter(s -> s.getPlot().plotX() == plotX && s.getPlot().plotZ() == plotZ).findFirst().orElse(null);
    }

    /** The plot that holds the chunk, or null when no sub-level owns it. */
    public LevelPlot getPlot(ChunkPos chunk) {
        if (!inPlotGrid(chunk.x, chunk.z)) return null;
        SubLevel subLevel = getSubLevel((chunk.x - ORIGIN.x) >> LOG_PLOT_SIZE, (chunk.z - ORIGIN.z) >> LOG_PLOT_SIZE);
        return subLevel == null ? null : subLevel.getPlot();
    }

    public boolean inPlotGrid(int chunkX, int chunkZ) {
        return chunkX >= ORIGIN.x && chunkZ >= ORIGIN.z;
    }

    /** Takes the sub-level out of the level, clearing the blocks its plot held. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.remove(subLevel.getUniqueId()) != null) subLevel.getPlot().clear();
        subLevel.markRemoved();
    }

    public ChunkPos getOrigin() {
        return ORIGIN;
    }

    public int getLogPlotSize() {
        return LOG_PLOT_SIZE;
    }

    public PhysicsSystem physicsSystem() {
        return physics;
    }

    public SubLevelTrackingSystem trackingSystem() {
        return tracking;
    }

    /** Makes a sub-level in the first free plot. */
    public ServerSubLevel add(UUID id) {
        int plotX = 0;
        while (getSubLevel(plotX, 0) != null) plotX++;
        return add(id, plotX, 0);
    }

    /** Makes a sub-level with the given id in plot (x, z). */
    public ServerSubLevel add(UUID id, int plotX, int plotZ) {
        ServerSubLevel subLevel = new ServerSubLevel((ServerLevel) level, id, plotX, plotZ,
                new ChunkPos(ORIGIN.x + (plotX << LOG_PLOT_SIZE), ORIGIN.z + (plotZ << LOG_PLOT_SIZE)));
        subLevels.put(id, subLevel);
        return subLevel;
    }
}
