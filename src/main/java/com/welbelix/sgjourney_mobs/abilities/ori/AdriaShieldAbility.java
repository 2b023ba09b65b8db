/*
 * Lets Adria raise a timed shield from phase two, once she has lost at least a quarter of her
 * health and no shield is up. She charges for 20 ticks with end-rod particles rising around her.
 * Activation hands the duration to Adria.activateShield, plays a beacon sound and sets a 35-tick
 * global cooldown.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.entities.Adria;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class AdriaShieldAbility implements MobAbility<Adria> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "adria_shield");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 230;
    }

    @Override
    public int cooldownTicks() {
        return 260;
    }

    @Override
    public int chargeTicks() {
        return 20;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<Adria> context) {
        Adria adria = context.mob();
        // Example: with 400 max health, the ability becomes usable at 300 health or less.
        // isShieldActive keeps it from being offered while a shield is already running.
        return adria.getCombatPhase() >= 2
                && !adria.isShieldActive()
                && adria.getHealth() <= adria.getMaxHealth() * 0.75F;
    }

    @Override
    public void tickCharge(MobAbilityContext<Adria> context, int chargeTick) {
        Adria adria = context.mob();
        context.level().sendParticles(
                ParticleTypes.END_ROD,
                adria.getX(),
                adria.getY() + 1.0,
                adria.getZ(),
                8,
                0.6,
                0.9,
                0.6,
                0.04);
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<Adria> context) {
        Adria adria = context.mob();
        // Passes 100 from phase three and 70 otherwise. canUse already limits this ability to
        // phase two or later, so one of those two values always applies.
        adria.activateShield(adria.getCombatPhase() >= 3 ? 100 : 70);
        context.level().playSound(
                null,
                adria.blockPosition(),
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.HOSTILE,
                1.0F,
                1.3F);
        context.controller().setGlobalCooldownTicks(35);
        return AbilityUseResult.SUCCESS;
    }
}
