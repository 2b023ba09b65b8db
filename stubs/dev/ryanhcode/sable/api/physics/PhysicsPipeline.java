// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Map;
import java.util.WeakHashMap;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Places sub-levels and keeps their linear and angular velocities; no forces or collisions are simulated. */
public class PhysicsPipeline {
    private final Map<SubLevel, Vector3d> linear = new WeakHashMap<>();
    private final Map<SubLevel, Vector3d> angular = new WeakHashMap<>();

    public void teleport(SubLevel subLevel, Vector3dc position, Quaterniondc orientation) {
        subLevel.logicalPose().position().set(position);
        subLevel.logicalPose().orientation().set(orientation);
    }

    public void resetVelocity(SubLevel subLevel) {
        linear.remove(subLevel);
        angular.remove(subLevel);
    }

    public void addLinearAndAngularVelocity(SubLevel subLevel, Vector3dc linearVelocity, Vector3dc angularVelocity) {
        linear.computeIfAbsent(subLevel, s -> new Vector3d()).add(linearVelocity);
        angular.computeIfAbsent(subLevel, s -> new Vector3d()).add(angularVelocity);
    }

    public Vector3d getLinearVelocity(SubLevel subLevel, Vector3d into) {
        return into.set(linear.getOrDefault(subLevel, new Vector3d()));
    }

    public Vector3d getAngularVelocity(SubLevel subLevel, Vector3d into) {
        return into.set(angular.getOrDefault(subLevel, new Vector3d()));
    }
}
