// Stand-in for Sable (not the real code): only what this mod uses.
package dev.ryanhcode.sable.mixinhelpers;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Collision of a level box with sub-levels' blocks. */
public final class CanFallAtleastHelper {
    private CanFallAtleastHelper() {
    }

    /** The first sub-level whose blocks the box runs into, or null when it is clear of all of them. */
    public static SubLevel canFallAtleastWithSubLevels(Level level, AABB box) {
        for (SubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (!level.noCollision(subLevel.logicalPose().transformBox(box, true))) return subLevel;
        }
        return null;
    }
}
