/*
 * Builds the OriDoci ability loadout by adding five Doci abilities to a MobAbilityLoadout builder:
 * soul judgment, voice of the Ori, flames, telekinetic crush and fire blast. The private
 * constructor keeps this holder from being instantiated.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.MobAbilityLoadout;
import com.welbelix.sgjourney_mobs.entities.OriDoci;

public final class DociAbilityLoadouts {
    private DociAbilityLoadouts() {
    }

    public static MobAbilityLoadout<OriDoci> doci() {
        return MobAbilityLoadout.<OriDoci>builder()
                .add(new DociSoulJudgmentAbility())
                .add(new DociVoiceOfTheOriAbility())
                .add(new DociFlamesOfEnlightenmentAbility())
                .add(new DociTelekineticCrushAbility())
                .add(new DociFireBlastAbility())
                .build();
    }
}
