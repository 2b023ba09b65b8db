/*
 * Makes Adria punish a target that stays far away. From phase two, with a living target at least
 * 15 blocks off, activation passes the target to Adria.startHolyFireSequence, which carries out
 * the actual attack. The context-aware priority reads the adaptive AI's combat snapshot. It raises
 * this ability sharply when the player is far away or keeps distance, and buries it when they are
 * in melee range.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.boss.BossCombatSnapshot;
import com.welbelix.sgjourney_mobs.boss.BossPlayerTactic;
import com.welbelix.sgjourney_mobs.entities.Adria;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Counter to kiting: a target standing far from Adria becomes the subject
 * of a holy fire sequence.
 */
public final class AdriaPillarsOfHolyFireAbility implements MobAbility<Adria> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs",
            "adria_pillars_of_holy_fire");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 190;
    }

    @Override
    public int priority(MobAbilityContext<Adria> context) {
        // The bonuses stack. Example: a target 25 blocks away whose dominant tactic is
        // KEEPING_DISTANCE scores 190+350+250+150 = 940. A target in melee range with no other
        // bonus scores 190-400 = -210.
        BossCombatSnapshot snapshot = context.mob().getAdaptiveAI().snapshot();
        int priority = priority();
        if (snapshot.targetDistance() >= 15.0) {
            priority += 350;
        }
        if (snapshot.dominantTactic() == BossPlayerTactic.KEEPING_DISTANCE) {
            priority += 250;
        }
        if (snapshot.targetDistance() >= 24.0) {
            priority += 150;
        }
        if (snapshot.targetInMeleeRange()) {
            priority -= 400;
        }
        return priority;
    }

    @Override
    public int cooldownTicks() {
        return 180;
    }

    @Override
    public int chargeTicks() {
        return 20;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<Adria> context) {
        LivingEntity target = context.target();
        // The gate reads the live distanceTo, not the snapshot distance that priority uses. The
        // two values can differ.
        return context.mob().getCombatPhase() >= 2
                && target != null
                && target.isAlive()
                && context.mob().distanceTo(target) >= 15.0;
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<Adria> context) {
        LivingEntity target = context.target();
        // The target is checked again because it may die or be cleared during the 20-tick charge.
        // A failed check returns FAILED without setting the global cooldown.
        if (target == null || !target.isAlive()) {
            return AbilityUseResult.FAILED;
        }
        context.mob().startHolyFireSequence(target);
        context.controller().setGlobalCooldownTicks(35);
        return AbilityUseResult.SUCCESS;
    }
}
