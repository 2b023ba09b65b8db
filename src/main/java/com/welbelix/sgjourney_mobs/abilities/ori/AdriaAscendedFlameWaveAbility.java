/*
 * Gives Adria an area burst that she can only use from combat phase three. She charges for 30
 * ticks with flame particles at her feet. Then every living entity she may attack, near her but
 * not herself, takes 10 damage and is set on fire. The charge and the activation both read her
 * position at the moment they run. Activation also sets a 40-tick cooldown on the controller,
 * which is separate from this ability's own 180-tick cooldown.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.entities.Adria;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Phase-three area attack for Adria: burns everything attackable around her.
 */
public final class AdriaAscendedFlameWaveAbility implements MobAbility<Adria> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs",
            "adria_ascended_flame_wave");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 270;
    }

    @Override
    public int cooldownTicks() {
        return 180;
    }

    @Override
    public int chargeTicks() {
        return 30;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean requiresTarget() {
        return false;
    }

    @Override
    public boolean canUse(MobAbilityContext<Adria> context) {
        // The phase is the only gate, and no target is needed. The wave can therefore fire with
        // nobody in reach, and activate still returns SUCCESS in that case.
        return context.mob().getCombatPhase() >= 3;
    }

    @Override
    public void tickCharge(MobAbilityContext<Adria> context, int chargeTick) {
        Adria adria = context.mob();
        context.level().sendParticles(
                ParticleTypes.FLAME,
                adria.getX(),
                adria.getY() + 0.7,
                adria.getZ(),
                14,
                1.2,
                0.5,
                1.2,
                0.05);
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<Adria> context) {
        Adria adria = context.mob();
        // inflate grows her hitbox by 8 on every axis. The hit zone is therefore a box rather than
        // a sphere, and its corners reach farther than 8 blocks diagonally.
        AABB area = adria.getBoundingBox().inflate(8.0);
        for (LivingEntity entity : context.level().getEntitiesOfClass(
                LivingEntity.class,
                area,
                candidate -> candidate.isAlive() && candidate != adria && CompanionMobData.canAttack(adria, candidate))) {
            entity.hurt(context.level().damageSources().mobAttack(adria), 10.0F);
            // Fire is applied whether or not hurt accepted the damage. A target that ignores the
            // 10 damage can still be set alight.
            entity.igniteForSeconds(6.0F);
        }
        context.level().sendParticles(
                ParticleTypes.FLAME,
                adria.getX(),
                adria.getY() + 0.5,
                adria.getZ(),
                160,
                4.0,
                0.4,
                4.0,
                0.12);
        context.level().playSound(null, adria.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2F, 0.65F);
        // Sets the controller-wide cooldown to 40 ticks after the wave resolves. This is
        // independent of the 180-tick cooldown declared above.
        context.controller().setGlobalCooldownTicks(40);
        return AbilityUseResult.SUCCESS;
    }
}
