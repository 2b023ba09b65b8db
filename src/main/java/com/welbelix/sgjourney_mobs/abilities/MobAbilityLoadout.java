/*
 * Ordered, unmodifiable list of the abilities a controller chooses from, assembled through a
 * Builder that rejects null entries. The order decides tie handling in selection and which entry a
 * lookup by id finds first.
 */
package com.welbelix.sgjourney_mobs.abilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.Mob;

public final class MobAbilityLoadout<T extends Mob> {

    private final List<MobAbility<T>> abilities;

    private MobAbilityLoadout(List<MobAbility<T>> abilities) {
        // List.copyOf makes another unmodifiable copy and keeps the builder's order.
        this.abilities = List.copyOf(abilities);
    }

    public List<MobAbility<T>> abilities() {
        return abilities;
    }

    public static <T extends Mob> Builder<T> builder() {
        return new Builder<>();
    }

    public static final class Builder<T extends Mob> {

        private final List<MobAbility<T>> abilities = new ArrayList<>();

        private Builder() {
        }

        public Builder<T> add(MobAbility<T> ability) {
            if (ability == null) {
                throw new IllegalArgumentException("Ability cannot be null.");
            }

            abilities.add(ability);

            return this;
        }

        /**
         * Builds from a copy, so adding to the builder afterwards does not change loadouts already
         * built.
         */
        public MobAbilityLoadout<T> build() {
            return new MobAbilityLoadout<>(
                    Collections.unmodifiableList(new ArrayList<>(abilities))
            );
        }
    }
}
