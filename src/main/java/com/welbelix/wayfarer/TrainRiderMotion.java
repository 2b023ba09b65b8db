package com.welbelix.wayfarer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/// Converts only the train-volume rider anchor and relative carriage velocity.
final class TrainRiderMotion {
    record Arrival(Vec3 position, Vec3 velocity) {}

    /// Maps a carriage-local anchor and velocity into global space.
    static Arrival arrival(Entity carriage, Vec3 local, Vec3 relativeVelocity)
        throws ReflectiveOperationException {
        // Mapping both the anchor and anchor plus velocity, then subtracting, cancels the
        // carriage's translation. With a pure offset T, (p+v+T)−(p+T) = v.
        Vec3 position = (Vec3) SableAccess.call(carriage, "toGlobalVector", local, 1f);
        Vec3 ahead = (Vec3) SableAccess.call(
            carriage, "toGlobalVector", local.add(relativeVelocity), 1f);
        return new Arrival(position, ahead.subtract(position));
    }

    private TrainRiderMotion() {}
}
