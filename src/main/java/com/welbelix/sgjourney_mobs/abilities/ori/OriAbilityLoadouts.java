/*
 * Assembles the OriPrior ability loadout from four ability instances: life drain, suppression,
 * telekinetic crush and fire blast. A new loadout is built on each call to prior().
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.MobAbilityLoadout;
import com.welbelix.sgjourney_mobs.entities.OriPrior;

public final class OriAbilityLoadouts {
    private OriAbilityLoadouts() {
    }

    public static MobAbilityLoadout<OriPrior> prior() {
        return MobAbilityLoadout.<OriPrior>builder()
                .add(new PriorLifeDrainAbility())
                .add(new PriorSuppressionAbility())
                .add(new PriorTelekineticCrushAbility())
                .add(new PriorFireBlastAbility())
                .build();
    }
}
