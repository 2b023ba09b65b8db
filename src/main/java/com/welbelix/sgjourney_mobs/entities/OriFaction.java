/*
 * Decides Ori allegiance between entities. An entity is hostile Ori only if it is one of four Ori
 * mob classes. Its raid owner must also be "ori", or, with no raid owner, it must be neither tamed
 * nor marked as a companion. Two entities are allied when they are the same entity or both are
 * hostile Ori.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.galaxy.campaigns.RaidOwnership;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class OriFaction {
    private OriFaction() {
    }

    public static boolean areAllied(Entity first, Entity second) {
        if (first == second) {
            return true;
        }

        return isHostileOri(first) && isHostileOri(second);
    }

    public static boolean isHostileOri(Entity entity) {
        if (!isOri(entity)) {
            return false;
        }

        // A non-blank raid owner overrides taming: owner "ori" means hostile, and any other owner
        // means not hostile.
        String owner = RaidOwnership.getRaidOwner(entity);

        if (!owner.isBlank()) {
            return "ori".equals(owner);
        }

        return !isPlayerAligned(entity);
    }

    private static boolean isOri(Entity entity) {
        return entity instanceof OriTrooper
                || entity instanceof OriPrior
                || entity instanceof OriDoci
                || entity instanceof Adria;
    }

    private static boolean isPlayerAligned(Entity entity) {
        // A tamed CompanionEntity counts as player-aligned. Any other mob is aligned only when
        // CompanionMobData marks it as a companion.
        if (entity instanceof CompanionEntity companion) {
            return companion.isTame();
        }

        return entity instanceof Mob mob && CompanionMobData.isCompanion(mob);
    }
}
