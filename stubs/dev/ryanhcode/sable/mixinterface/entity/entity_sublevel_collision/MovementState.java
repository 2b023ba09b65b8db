// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import org.joml.Vector3d;

/** The fields the movement extensions add, per entity. */
final class MovementState {
    private static final Map<Object, MovementState> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    SubLevel tracking;
    UUID lastTracking;
    final Vector3d inheritedVelocity = new Vector3d();

    static MovementState of(Object entity) {
        return STATES.computeIfAbsent(entity, e -> new MovementState());
    }
}
