// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import org.joml.Vector3d;

/** What Sable adds to living entities (the game's LivingEntity implements it): velocity taken over from a sub-level. */
public interface LivingEntityMovementExtension extends EntityMovementExtension {
    default Vector3d sable$getInheritedVelocity() {
        return MovementState.of(this).inheritedVelocity;
    }
}
