/*
 * Queues a follow-up ability for one mob after another ability completes. Combos are registered
 * per trigger. onAbilityCompleted picks at most one combo that passes its roll and stores it as
 * the single pending ability. tick counts its delay down, and pollReadyAbility hands it out once
 * and clears it. tick must be called every game tick, or a nonzero delay never expires.
 */
package com.welbelix.sgjourney_mobs.abilities.combo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public final class AbilityComboController<T extends Mob> {
    private final T mob;
    /**
     * Several combos may share a trigger, and they are kept in registration order.
     */
    private final Map<ResourceLocation, List<AbilityCombo>> combosByTrigger = new HashMap<>();

    @Nullable
    private ResourceLocation pendingAbility;

    private int pendingDelayTicks;

    public AbilityComboController(T mob) {
        this.mob = mob;
    }

    public AbilityComboController<T> register(AbilityCombo combo) {
        combosByTrigger.computeIfAbsent(combo.triggerAbility(), ignored -> new ArrayList<>()).add(combo);
        return this;
    }

    public AbilityComboController<T> registerGuaranteed(ResourceLocation triggerAbility,
                                                        ResourceLocation nextAbility,
                                                        int delayTicks) {
        return register(AbilityCombo.guaranteed(triggerAbility, nextAbility, delayTicks));
    }

    /**
     * Stops at zero, so with a delay of 3, pollReadyAbility returns the ability after three calls.
     */
    public void tick() {
        if (pendingDelayTicks > 0) {
            pendingDelayTicks--;
        }
    }

    public void onAbilityCompleted(ResourceLocation completedAbility) {
        List<AbilityCombo> options = combosByTrigger.get(completedAbility);

        if (options == null || options.isEmpty()) {
            return;
        }

        AbilityCombo selected = null;
        int acceptedCount = 0;

        // Reservoir sampling: every combo that passes its chance roll is equally likely to be picked.
        for (AbilityCombo combo : options) {
            if (mob.getRandom().nextFloat() > combo.chance()) {
                continue;
            }

            acceptedCount++;

            // The k-th accepted combo replaces the current pick with probability 1/k, so the
            // second accepted one wins with chance 1/2.
            if (selected == null || mob.getRandom().nextInt(acceptedCount) == 0) {
                selected = combo;
            }
        }

        // When no roll passes, any earlier pending ability is left in place.
        if (selected == null) {
            return;
        }

        // A newer pick overwrites any pending ability and restarts its delay.
        pendingAbility = selected.nextAbility();
        pendingDelayTicks = selected.delayTicks();
    }

    @Nullable
    public ResourceLocation pollReadyAbility() {
        // A zero-delay combo is ready at once, without a tick.
        if (pendingAbility == null || pendingDelayTicks > 0) {
            return null;
        }

        ResourceLocation result = pendingAbility;
        pendingAbility = null;
        pendingDelayTicks = 0;

        return result;
    }

    public void cancelPending() {
        pendingAbility = null;
        pendingDelayTicks = 0;
    }

    public boolean hasPendingCombo() {
        return pendingAbility != null;
    }

    @Nullable
    public ResourceLocation pendingAbility() {
        return pendingAbility;
    }

    public int pendingDelayTicks() {
        return pendingDelayTicks;
    }
}
