/*
 * Classifies entities for a turret's targeting. hostile accepts a living entity only when it is
 * alive, not protected and of hostile identity. protectedEntity spares players, companion mobs,
 * tamable animals that are tame or not hostile by identity, and anything allied with the owner,
 * who is found through the lookup. Hostile identity means being an Enemy, being in the MONSTER
 * category, being a galaxy raid mob or being a hostile Ori.
 */
package com.welbelix.sgjourney_mobs.turret;

import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.entities.OriFaction;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyRaidAggressionHandler;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public final class TurretThreats {
    private TurretThreats() {}

    static boolean hostileIdentity(LivingEntity entity) {
        return entity instanceof Enemy
                || entity.getType().getCategory() == MobCategory.MONSTER
                || GalaxyRaidAggressionHandler.isGalaxyRaidMob(entity)
                || OriFaction.isHostileOri(entity);
    }

    public static boolean protectedEntity(
            Entity entity,
            UUID owner,
            HeavyStaffCannonEntity.LevelLookup lookup) {
        if (entity instanceof Player) {
            return true;
        }
        if (entity instanceof Mob mob && CompanionMobData.isCompanion(mob)) {
            return true;
        }
        // An untamed tamable animal is still spared unless it is hostile by identity, so only wild
        // tamables that count as monsters can be targeted.
        if (entity instanceof TamableAnimal pet && (pet.isTame() || !hostileIdentity(pet))) {
            return true;
        }

        // With no owner, or when the lookup returns no player for it, the alliance test is skipped
        // and the entity is not protected. Alliance is tested in both directions because either
        // side's team rules may grant it.
        Entity player = owner == null ? null : lookup.player(owner);
        return player != null && (player.isAlliedTo(entity) || entity.isAlliedTo(player));
    }

    public static boolean hostile(
            LivingEntity entity,
            UUID owner,
            HeavyStaffCannonEntity.LevelLookup lookup) {
        return entity.isAlive()
                && !protectedEntity(entity, owner, lookup)
                && hostileIdentity(entity);
    }
}
