// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import java.util.ArrayList;
import java.util.List;

/** A client's pose snapshots of a sub-level, by game tick, and the pose drawn between them. */
public class SubLevelInterpolator {
    public final List<Snapshot> buffer = new ArrayList<>();
    private final Pose3d interpolatedPose = new Pose3d();

    public Pose3d getInterpolatedPose() {
        return interpolatedPose;
    }

    public void receiveSnapshot(int gameTick, Pose3d pose) {
        synchronized (buffer) {
            buffer.add(new Snapshot(gameTick, new Pose3d().set(pose)));
        }
    }

    public record Snapshot(int gameTick, Pose3d pose) {
    }
}
