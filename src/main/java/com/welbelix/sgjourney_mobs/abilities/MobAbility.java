/*
 * Contract for one mob ability, which the controller drives through an optional charge phase, one
 * activation call and an optional active phase. Unless overridden, an ability has priority 0, a
 * 100-tick cooldown, no charge or active time, does not stop movement, needs a living target, and
 * has empty hooks. The context-aware priority falls back to the plain one.
 */
package com.welbelix.sgjourney_mobs.abilities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public interface MobAbility<T extends Mob> {

    ResourceLocation id();

    default int priority() {
        return 0;
    }

    default int priority(MobAbilityContext<T> context) {
        return priority();
    }

    default int cooldownTicks() {
        return 100;
    }

    default int chargeTicks() {
        return 0;
    }

    default int activeTicks() {
        return 0;
    }

    default boolean stopsMovement() {
        return false;
    }

    default boolean requiresTarget() {
        return true;
    }

    boolean canUse(MobAbilityContext<T> context);

    default void beginCharge(MobAbilityContext<T> context) {
    }

    default void tickCharge(MobAbilityContext<T> context, int chargeTick) {
    }

    /**
     * Only SUCCESS starts the cooldown and the active phase; the tick hooks receive a counter that
     * starts at 1.
     */
    AbilityUseResult activate(MobAbilityContext<T> context);

    default void tickActive(MobAbilityContext<T> context, int activeTick) {
    }

    default void interrupted(MobAbilityContext<T> context) {
    }

    default void finished(MobAbilityContext<T> context) {
    }
}
