/*
 * Melee attack at speed 1.1 that keeps pursuing unseen targets, but it starts and continues only
 * while AntiPriorField.suppresses reports the mob as an affected type inside an enabled device's
 * range.
 */
package com.welbelix.sgjourney_mobs.antiprior;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

public final class SuppressedMeleeGoal extends MeleeAttackGoal {
    public SuppressedMeleeGoal(PathfinderMob mob) { super(mob, 1.1D, true); }

    @Override public boolean canUse() { return AntiPriorField.suppresses(mob) && super.canUse(); }

    @Override public boolean canContinueToUse() { return AntiPriorField.suppresses(mob) && super.canContinueToUse(); }
}
