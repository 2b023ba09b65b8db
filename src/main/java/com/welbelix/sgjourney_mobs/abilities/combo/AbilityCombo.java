/*
 * Holds one combo link: after the trigger ability completes, the next ability may follow after
 * delayTicks with the given chance.
 */
package com.welbelix.sgjourney_mobs.abilities.combo;

import net.minecraft.resources.ResourceLocation;

public record AbilityCombo(ResourceLocation triggerAbility,
                           ResourceLocation nextAbility,
                           int delayTicks,
                           float chance) {
    /**
     * Clamps inputs, so a delay of -5 becomes 0 and a chance of 1.5 becomes 1.0.
     */
    public AbilityCombo {
        delayTicks = Math.max(0, delayTicks);
        chance = Math.max(0.0F, Math.min(1.0F, chance));
    }

    public static AbilityCombo guaranteed(ResourceLocation triggerAbility,
                                          ResourceLocation nextAbility,
                                          int delayTicks) {
        return new AbilityCombo(triggerAbility, nextAbility, delayTicks, 1.0F);
    }
}
