// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

/** Finds sub-levels: the one whose plot holds a block or entity, and the one an entity rides on. */
public class SubLevelHelper {
    /** Sub-levels are joined by no constraints here, so a sub-level's chain is itself. */
    public static Collection<SubLevel> getConnectedChain(SubLevel subLevel) {
        return List.of(subLevel);
    }

    /** The sub-level whose plot the entity stands in, or null. */
    public SubLevel getContaining(Entity entity) {
        return getContaining(entity.level(), BlockPos.containing(entity.position()));
    }

    public SubLevel getContaining(Level level, Vec3i pos) {
        LevelPlot plot = SubLevelContainer.getContainer(level).getPlot(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        return plot == null ? null : plot.getSubLevel();
    }

    /** The sub-level the entity moves with (set when it boards one), or null. */
    public SubLevel getTrackingSubLevel(Entity entity) {
        return ((EntityMovementExtension) entity).sable$getTrackingSubLevel();
    }

    public boolean isInPlotGrid(Level level, int chunkX, int chunkZ) {
        return SubLevelContainer.getContainer(level).inPlotGrid(chunkX, chunkZ);
    }

    /** Velocity in blocks a second of a plot point: the linear velocity plus the spin about the pose's centre. */
    public Vec3 getVelocity(Level level, SubLevelAccess access, Vec3 local) {
        SubLevel subLevel = (SubLevel) access;
        var pipeline = SubLevelContainer.getContainer(level).physicsSystem().getPipeline();
        Vec3 point = subLevel.logicalPose().transformPosition(local);
        Vector3d arm = new Vector3d(point.x, point.y, point.z).sub(subLevel.logicalPose().position());
        Vector3d velocity = pipeline.getAngularVelocity(subLevel, new Vector3d()).cross(arm).add(pipeline.getLinearVelocity(subLevel, new Vector3d()));
        return new Vec3(velocity.x, velocity.y, velocity.z);
    }
}
