/*
 * Keeps companion state in a mob's persistent NBT under fixed keys and answers questions about
 * ownership, sitting, summons and attack permission from it. activate marks a mob as managed with
 * an owner and a token link. activateSummon copies a summoner's owner onto another mob and records
 * which mob summoned it. Owner lookup prefers the stored key and falls back to a tame animal's own
 * owner. canAttack combines these lookups to stop companions from turning on their owner's side.
 */
package com.welbelix.sgjourney_mobs.companion;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

public final class CompanionMobData {
    /**
     * These strings are the NBT keys. Changing one means mobs saved under the old key are no
     * longer recognised.
     */
    private static final String MANAGED = "SGMobsCompanion";
    private static final String OWNER_ID = "SGMobsCompanionOwner";
    private static final String LINK_ID = "CompanionLinkId";
    private static final String SITTING = "SGMobsCompanionSitting";
    private static final String FIXED_PHASE = "SGMobsCompanionFixedPhase";
    private static final String SUMMON = "SGMobsCompanionSummon";
    private static final String SUMMONER_ID = "SGMobsCompanionSummoner";

    private CompanionMobData() {
    }

    public static void activate(Mob mob, ServerPlayer owner, UUID linkId) {
        activate(mob, owner.getUUID(), linkId);
    }

    /**
     * This overwrites any previous owner and link and resets sitting to false.
     * setPersistenceRequired stops the mob from despawning naturally, and clearing the target
     * drops whatever it was fighting before.
     */
    public static void activate(Mob mob, UUID ownerId, UUID linkId) {
        CompoundTag tag = mob.getPersistentData();
        tag.putBoolean(MANAGED, true);
        tag.putUUID(OWNER_ID, ownerId);
        tag.putUUID(LINK_ID, linkId);
        tag.putBoolean(SITTING, false);
        mob.setPersistenceRequired();
        mob.setTarget(null);
    }

    /**
     * Does nothing when the summoner has no owner. No LINK_ID is written, so summons have no token
     * link and are skipped by the token-based health sync and death handling. The summon takes
     * over the summoner's current target.
     */
    public static void activateSummon(Mob summon, Mob summoner) {
        UUID ownerId = getOwnerId(summoner);
        if (ownerId == null) {
            return;
        }

        CompoundTag tag = summon.getPersistentData();
        tag.putBoolean(MANAGED, true);
        tag.putUUID(OWNER_ID, ownerId);
        tag.putBoolean(SUMMON, true);
        tag.putUUID(SUMMONER_ID, summoner.getUUID());
        summon.setPersistenceRequired();
        summon.setTarget(summoner.getTarget());
    }

    public static boolean isCompanion(Mob mob) {
        // getBoolean returns false when the key is missing, so mobs that were never activated
        // count as not managed.
        return mob.getPersistentData().getBoolean(MANAGED);
    }

    public static boolean hasTokenLink(Mob mob) {
        return mob.getPersistentData().hasUUID(LINK_ID);
    }

    public static @Nullable UUID getLinkId(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        return tag.hasUUID(LINK_ID) ? tag.getUUID(LINK_ID) : null;
    }

    /**
     * The stored owner key takes precedence. The TamableAnimal owner is used only when no key was
     * written.
     */
    public static @Nullable UUID getOwnerId(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        if (tag.hasUUID(OWNER_ID)) {
            return tag.getUUID(OWNER_ID);
        }
        if (mob instanceof TamableAnimal tameCompanion) {
            return tameCompanion.getOwnerUUID();
        }
        return null;
    }

    public static @Nullable ServerPlayer getOwner(Mob mob) {
        UUID ownerId = getOwnerId(mob);
        // Returns null on the client side, and also when the owner is not in the server's player
        // list, for example when they are offline.
        if (ownerId == null || !(mob.level() instanceof ServerLevel level)) {
            return null;
        }
        return level.getServer().getPlayerList().getPlayer(ownerId);
    }

    public static boolean isSitting(Mob mob) {
        return mob.getPersistentData().getBoolean(SITTING);
    }

    public static void setSitting(Mob mob, boolean sitting) {
        mob.getPersistentData().putBoolean(SITTING, sitting);
    }

    public static void setFixedPhase(Mob mob, int phase) {
        mob.getPersistentData().putInt(FIXED_PHASE, phase);
    }

    public static int getFixedPhase(Mob mob) {
        // getInt returns 0 when the key is absent, so 0 is the value for mobs whose phase was
        // never set.
        return mob.getPersistentData().getInt(FIXED_PHASE);
    }

    public static boolean isSummon(Mob mob) {
        return mob.getPersistentData().getBoolean(SUMMON);
    }

    public static @Nullable UUID getSummonerId(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        return tag.hasUUID(SUMMONER_ID) ? tag.getUUID(SUMMONER_ID) : null;
    }

    public static boolean isSummonedBy(Mob summon, Mob summoner) {
        UUID summonerId = getSummonerId(summon);
        return summonerId != null && summonerId.equals(summoner.getUUID());
    }

    /**
     * The summoner counts only if level.getEntity finds it in this mob's level, it is alive, and
     * it still resolves an owner. Anything else returns null.
     */
    public static @Nullable Mob getLivingSummoner(Mob mob) {
        UUID summonerId = getSummonerId(mob);
        if (summonerId == null || !(mob.level() instanceof ServerLevel level)) {
            return null;
        }

        return level.getEntity(summonerId) instanceof Mob summoner
                && summoner.isAlive()
                && getOwnerId(summoner) != null
                ? summoner
                : null;
    }

    public static boolean hasLivingSummoner(Mob mob) {
        return getLivingSummoner(mob) != null;
    }

    /**
     * Returns false when the first mob has no owner, even if the second has none either.
     */
    public static boolean sharesOwner(Mob first, Mob second) {
        UUID firstOwner = getOwnerId(first);
        return firstOwner != null && firstOwner.equals(getOwnerId(second));
    }

    /**
     * Mobs that are not companions fall back to the vanilla self and ally check. For companions
     * the checks run in order: no owner, the owner, itself, a companion with the same owner, the
     * owner's tame pet, and finally any player. Example: a companion of player A may attack a
     * zombie, but not A's wolf and not player B.
     */
    public static boolean canAttack(Mob attacker, LivingEntity target) {
        if (!isCompanion(attacker)) {
            return target != attacker && !attacker.isAlliedTo(target);
        }

        UUID ownerId = getOwnerId(attacker);
        if (ownerId == null || target.getUUID().equals(ownerId) || target == attacker) {
            return false;
        }
        if (target instanceof Mob other && isCompanion(other) && sharesOwner(attacker, other)) {
            return false;
        }
        if (target instanceof TamableAnimal pet && ownerId.equals(pet.getOwnerUUID())) {
            return false;
        }
        return !(target instanceof Player);
    }
}
