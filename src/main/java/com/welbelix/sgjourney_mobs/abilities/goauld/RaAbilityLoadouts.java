/*
 * Builds Ra's ability loadout by adding the guard summon, the crush and the blast to a builder in
 * that order.
 */
package com.welbelix.sgjourney_mobs.abilities.goauld;

import com.welbelix.sgjourney_mobs.abilities.MobAbilityLoadout;
import com.welbelix.sgjourney_mobs.entities.SystemLordRa;

public final class RaAbilityLoadouts {
    private RaAbilityLoadouts() {
    }

    public static MobAbilityLoadout<SystemLordRa> ra() {
        return MobAbilityLoadout.<SystemLordRa>builder().add(new RaSummonGuardsAbility())
                .add(new RaKaraKeshCrushAbility()).add(new RaKaraKeshBlastAbility()).build();
    }
}
