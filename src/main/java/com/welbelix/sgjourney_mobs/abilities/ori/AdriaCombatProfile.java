package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.MobAbilityController;
import com.welbelix.sgjourney_mobs.abilities.combo.AbilityCombo;
import com.welbelix.sgjourney_mobs.entities.Adria;

public final class AdriaCombatProfile {
    private AdriaCombatProfile() {
    }

    /**
     * Teleport has two outgoing links, the guaranteed fire blast and the flame wave. With these
     * links crush leads to pillars, pillars to teleport, teleport to fire blast, and fire blast
     * back to crush.
     */
    public static void install(MobAbilityController<Adria> controller) {
        // A teleport is always followed by a fire blast.
        controller.combos().registerGuaranteed(
                AdriaTeleportAbility.ID,
                AdriaFireBlastAbility.ID,
                10);

        // Crush first, then follow up with the pillars of holy fire.
        controller.combos().register(new AbilityCombo(
                AdriaTelekineticCrushAbility.ID,
                AdriaPillarsOfHolyFireAbility.ID,
                14,
                0.75F));

        // Raise the shield, then summon priors.
        controller.combos().register(new AbilityCombo(
                AdriaShieldAbility.ID,
                AdriaSummonPriorsAbility.ID,
                24,
                0.7F));

        // Pillars at range, then teleport away.
        controller.combos().register(new AbilityCombo(
                AdriaPillarsOfHolyFireAbility.ID,
                AdriaTeleportAbility.ID,
                18,
                0.7F));
        // The flame wave's canUse only passes from phase three, so this link cannot fire earlier.
        controller.combos().register(new AbilityCombo(
                AdriaTeleportAbility.ID,
                AdriaAscendedFlameWaveAbility.ID,
                16,
                0.45F));
        // Crush needs the target within 1.5 to 18 blocks, which is narrower than the blast's 3 to
        // 36.
        controller.combos().register(new AbilityCombo(
                AdriaFireBlastAbility.ID,
                AdriaTelekineticCrushAbility.ID,
                12,
                0.35F));
    }
}
