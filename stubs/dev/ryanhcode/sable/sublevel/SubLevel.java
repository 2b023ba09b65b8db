// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A body of blocks that moves as one (a ship): its blocks stay in its plot, and its pose maps plot positions to where
 * the body stands in the level.
 */
public class SubLevel implements SubLevelAccess {
    private final Level level;
    private final UUID id;
    private final LevelPlot plot;
    private final Pose3d logicalPose = new Pose3d();
    private final Pose3d lastPose = new Pose3d();
    private final Pose3d renderPose = new Pose3d();
    private final SubLevelInterpolator interpolator = new SubLevelInterpolator();
    private boolean removed;

    public SubLevel(Level level, UUID id, int plotX, int plotZ, ChunkPos firstChunk) {
        this.level = level;
        this.id = id;
        this.plot = new LevelPlot(this, plotX, plotZ, firstChunk);
    }

    public UUID getUniqueId() {
        return id;
    }

    public Level getLevel() {
        return level;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return logicalPose;
    }

    public Pose3d lastPose() {
        return lastPose;
    }

    public Pose3d renderPose() {
        return renderPose;
    }

    public SubLevelInterpolator getInterpolator() {
        return interpolator;
    }

    public void updateLastPose() {
        lastPose.set(logicalPose);
    }

    /** Bounds are worked out from the plot and pose when asked, so there is nothing to refresh. */
    public void forceUpdateBounds() {
    }

    public void forceUpdateGlobalBounds() {
    }

    /** The box the plot's blocks take up in the level, through the logical pose. */
    public BoundingBox3d boundingBox() {
        var bounds = plot.getBoundingBox();
        var p = logicalPose.position();
        return new BoundingBox3d(bounds == null ? new AABB(p.x, p.y, p.z, p.x, p.y, p.z) : logicalPose.transformBox(bounds.toMojang(), false));
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isFinalized() {
        return !removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
