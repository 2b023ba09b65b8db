/*
 * Builds Adria's ability loadout by adding seven abilities to the generic loadout builder. These
 * are pillars, flame wave, summon priors, shield, teleport, crush and fire blast. Each call
 * creates new ability instances and builds a new loadout.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.MobAbilityLoadout;
import com.welbelix.sgjourney_mobs.entities.Adria;

public final class AdriaAbilityLoadouts {
    private AdriaAbilityLoadouts() {
    }

    public static MobAbilityLoadout<Adria> adria() {
        return MobAbilityLoadout.<Adria>builder()
                .add(new AdriaPillarsOfHolyFireAbility())
                .add(new AdriaAscendedFlameWaveAbility())
                .add(new AdriaSummonPriorsAbility())
                .add(new AdriaShieldAbility())
                .add(new AdriaTeleportAbility())
                .add(new AdriaTelekineticCrushAbility())
                .add(new AdriaFireBlastAbility())
                .build();
    }
}
