// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.util;

import dev.ryanhcode.sable.companion.math.Pose3d;
import net.minecraft.nbt.CompoundTag;

/** Reads and writes poses as tags. */
public final class SableNBTUtils {
    private static final String[] KEYS = {"x", "y", "z", "qx", "qy", "qz", "qw", "rx", "ry", "rz"};

    private SableNBTUtils() {
    }

    public static CompoundTag writePose3d(Pose3d pose) {
        CompoundTag tag = new CompoundTag();
        double[] values = {pose.position().x, pose.position().y, pose.position().z, pose.orientation().x, pose.orientation().y,
                pose.orientation().z, pose.orientation().w, pose.rotationPoint().x, pose.rotationPoint().y, pose.rotationPoint().z};
        for (int i = 0; i < KEYS.length; i++) tag.putDouble(KEYS[i], values[i]);
        return tag;
    }

    public static Pose3d readPose3d(CompoundTag tag) {
        Pose3d pose = new Pose3d();
        pose.position().set(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
        pose.orientation().set(tag.getDouble("qx"), tag.getDouble("qy"), tag.getDouble("qz"), tag.contains("qw") ? tag.getDouble("qw") : 1.0);
        pose.rotationPoint().set(tag.getDouble("rx"), tag.getDouble("ry"), tag.getDouble("rz"));
        return pose;
    }
}
