/*
 * Scales dungeon mobs by a difficulty level from 1 to 99, where each level above 1 adds 5 percent
 * to both base max health and dealt damage. apply stores the level in the entity's persistent data
 * and raises health only once, guarded by a flag. onEntityJoin applies the level that
 * DungeonPartyManager reports for a hostile mob's position. onIncomingDamage reads that stored
 * level back from the attacker and scales the damage it deals.
 */
package com.welbelix.sgjourney_mobs.dungeon;

import com.welbelix.sgjourney_mobs.dungeon.markers.DungeonMarkerCategory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "sgjourney_mobs")
public final class DungeonDifficulty {
    public static final int NORMAL = 1;
    public static final int MAX_LEVEL = 99;
    private static final double PER_LEVEL_BONUS = 0.05D;
    private static final String TAG_LEVEL = "sgjourney_mobs_dungeon_difficulty";
    private static final String TAG_HEALTH_APPLIED = "sgjourney_mobs_dungeon_difficulty_health_applied";
    private static final String TAG_ORIGINAL_BASE_HEALTH = "sgjourney_mobs_dungeon_original_base_health";

    private DungeonDifficulty() {}

    /**
     * Returns the level unchanged when it lies within 1..MAX_LEVEL and throws otherwise.
     * multiplier, bonusPercent, label and apply all call it first.
     */
    public static int validate(int level) {
        if (level < 1 || level > MAX_LEVEL) {
            throw new IllegalArgumentException("Dungeon difficulty must be between 1"
                    + " and " + MAX_LEVEL + ".");
        }
        return level;
    }

    /**
     * Level 1 gives 1.0 and each higher level adds 0.05. For example, level 11 gives 1.0 + 10 *
     * 0.05 = 1.5, and level 99 gives 5.9.
     */
    public static double multiplier(int level) {
        return 1.0D + ((validate(level) - NORMAL) * PER_LEVEL_BONUS);
    }

    public static int bonusPercent(int level) {
        return ((validate(level) - NORMAL) * 5);
    }

    /**
     * For example, level 11 gives "Level 11 (+50%)".
     */
    public static String label(int level) {
        int checked = validate(level);
        return checked == NORMAL
                ? "Normal"
                : "Level " + checked + " (+" + bonusPercent(checked) + "%)";
    }

    public static boolean scales(DungeonMarkerCategory category) {
        return switch (category) {
            case MOB, ELITE, PATROL, AMBUSH, BOSS -> true;
            default -> false;
        };
    }

    /**
     * The level tag is rewritten on every call, so damage scaling follows the latest level, but
     * health changes only on the first call. Before scaling, the base value is saved. For example,
     * a base of 20 at level 11 becomes 30, and the entity is healed to 30. An entity without a max
     * health attribute still receives the level tag and the applied flag.
     */
    public static void apply(LivingEntity entity, int level) {
        int checked = validate(level);
        CompoundTag data = entity.getPersistentData();
        data.putInt(TAG_LEVEL, checked);
        if (data.getBoolean(TAG_HEALTH_APPLIED)) {
            return; // Max health scaling is permanent and must never stack on reloads.
        }
        AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            double originalBase = maxHealth.getBaseValue();
            data.putDouble(TAG_ORIGINAL_BASE_HEALTH, originalBase);
            maxHealth.setBaseValue(originalBase * multiplier(checked));
            entity.setHealth(entity.getMaxHealth());
        }
        data.putBoolean(TAG_HEALTH_APPLIED, true);
    }

    /**
     * Runs only on the server and only for mobs that also implement Enemy. Mobs that already carry
     * the applied flag are skipped. A level below 1 leaves the mob untouched.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob) || !(mob instanceof Enemy)) {
            return;
        }
        if (mob.getPersistentData().getBoolean(TAG_HEALTH_APPLIED)) {
            return;
        }
        int level = DungeonPartyManager.difficultyAt(serverLevel, mob.blockPosition());
        if (level >= 1) {
            apply(mob, level);
        }
    }

    /**
     * Runs at the highest priority so that later listeners see the scaled amount. When the damage
     * source has no causing entity, damage from a projectile is credited to the projectile's
     * owner. An attacker without the level tag reads 0 and deals unscaled damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        Entity attacker = event.getSource().getEntity();
        if (attacker == null && event.getSource().getDirectEntity() instanceof Projectile projectile) {
            attacker = projectile.getOwner();
        }
        if (!(attacker instanceof LivingEntity living)) {
            return;
        }
        int level = living.getPersistentData().getInt(TAG_LEVEL);
        if (level >= 1 && level <= MAX_LEVEL) {
            event.setAmount((float) (event.getAmount() * multiplier(level)));
        }
    }
}
