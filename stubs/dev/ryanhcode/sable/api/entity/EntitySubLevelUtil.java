// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.api.entity;

import net.minecraft.world.entity.Entity;

/** Entity helpers. */
public final class EntitySubLevelUtil {
    private EntitySubLevelUtil() {
    }

    /** Makes the entity's previous position its current one, so a placement does not read as movement. */
    public static void setOldPosNoMovement(Entity entity) {
        entity.xo = entity.xOld = entity.getX();
        entity.yo = entity.yOld = entity.getY();
        entity.zo = entity.zOld = entity.getZ();
    }
}
