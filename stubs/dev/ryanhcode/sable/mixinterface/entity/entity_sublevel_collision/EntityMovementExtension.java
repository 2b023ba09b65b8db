// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.UUID;

/** What Sable adds to every entity (the game's Entity implements it): the sub-level it moves with. */
public interface EntityMovementExtension {
    default void sable$setTrackingSubLevel(SubLevel subLevel) {
        MovementState.of(this).tracking = subLevel;
    }

    default SubLevel sable$getTrackingSubLevel() {
        return MovementState.of(this).tracking;
    }

    default void sable$setLastTrackingSubLevelID(UUID id) {
        MovementState.of(this).lastTracking = id;
    }
}
