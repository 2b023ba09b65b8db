/*
 * Forces a body's pose to a stored value and trims its interpolation history through reflection.
 * snap reads a pose from NBT and writes it to the logical and render poses. It then empties the
 * interpolator buffer, seeds it with a single snapshot at the given tick, and refreshes both
 * bounds. discardOld removes buffered snapshots older than a tick. Both methods lock the buffer
 * list while changing it.
 */
package com.welbelix.wayfarer;

import java.util.Iterator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

final class AircraftPoseSync {
    private AircraftPoseSync() {
    }

    static void snap(Object body, CompoundTag tag, int tick) throws ReflectiveOperationException {
        Object pose = SableAccess.call(SableAccess.type("util.SableNBTUtils"), "readPose3d", tag);
        SableAccess.call(SableAccess.call(body, "logicalPose"), "set", pose);
        SableAccess.call(body, "updateLastPose");
        SableAccess.call(SableAccess.call(body, "renderPose"), "set", pose);
        Object interpolation = SableAccess.call(body, "getInterpolator");
        List<Object> buffer = buffer(interpolation);
        // Holding the list's lock across clear and receiveSnapshot means code locking the same
        // list never sees the buffer empty between the two.
        synchronized (buffer) {
            buffer.clear();
            SableAccess.call(SableAccess.call(interpolation, "getInterpolatedPose"), "set", pose);
            SableAccess.call(interpolation, "receiveSnapshot", tick, pose);
        }
        SableAccess.call(body, "forceUpdateBounds");
        SableAccess.call(body, "forceUpdateGlobalBounds");
    }

    static void discardOld(Object body, int tick) throws ReflectiveOperationException {
        List<Object> buffer = buffer(SableAccess.call(body, "getInterpolator"));
        synchronized (buffer) {
            Iterator<Object> snapshots = buffer.iterator();
            while (snapshots.hasNext()) {
                // Strictly older ticks go; with tick 100, snapshots at 98 and 99 are removed and
                // one at 100 stays.
                if (((Number) SableAccess.call(snapshots.next(), "gameTick")).intValue() < tick) snapshots.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> buffer(Object interpolation) throws ReflectiveOperationException {
        // getField finds only public fields, so the interpolator class must expose buffer publicly
        // or this throws NoSuchFieldException.
        return (List<Object>) interpolation.getClass().getField("buffer").get(interpolation);
    }
}
