/*
 * Gives OriDoci a delayed fire strike that is usable only while isCombatPhase(2) holds and the
 * target is 4 to 24 blocks away and visible. During the 30-tick charge it marks the ground around
 * the target with flames. On activation it draws seven flame columns around the target, deals 10
 * damage to the target alone, sets the target on fire when the hit lands, and sets a 40-tick
 * global cooldown.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityConditions;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.entities.OriDoci;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

public final class DociFlamesOfEnlightenmentAbility implements MobAbility<OriDoci> {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "doci_flames_of_enlightenment");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 200;
    }

    @Override
    public int cooldownTicks() {
        return 160;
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
    public boolean canUse(MobAbilityContext<OriDoci> context) {
        return context.mob().isCombatPhase(2)
                && MobAbilityConditions.targetWithin(context, 4.0, 24.0)
                && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(MobAbilityContext<OriDoci> context) {
        context.level().playSound(
                null,
                context.mob().blockPosition(),
                SoundEvents.BLAZE_AMBIENT,
                SoundSource.HOSTILE,
                1.2F,
                0.35F
        );
    }

    @Override
    public void tickCharge(MobAbilityContext<OriDoci> context, int chargeTick) {
        LivingEntity target = context.target();
        if (target == null || !target.isAlive()) {
            // A dead or missing target skips the warning particles but does not end the charge
            // here; activate repeats the check and returns FAILED.
            return;
        }

        // Runs on even ticks only. The 1.5 horizontal spread against 0.10 vertical makes a flat
        // patch around the target's feet rather than a column.
        if ((chargeTick % 2) == 0) {
            context.level().sendParticles(
                    ParticleTypes.FLAME,
                    target.getX(),
                    target.getY() + 0.15,
                    target.getZ(),
                    8,
                    1.5, 0.10, 1.5,
                    0.02
            );
        }
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<OriDoci> context) {
        OriDoci doci = context.mob();
        LivingEntity target = context.target();
        if (target == null || !target.isAlive()) {
            return AbilityUseResult.FAILED;
        }

        // These are X and Z offsets: the center, four points 2 blocks out along the axes, and two
        // diagonals about 2.12 blocks out. They are visual only; the damage below hits just the
        // target.
        double[][] offsets = {
                {0.0, 0.0},
                {2.0, 0.0},
                {-2.0, 0.0},
                {0.0, 2.0},
                {0.0, -2.0},
                {1.5, 1.5},
                {-1.5, -1.5}
        };
        for (double[] offset : offsets) {
            double x = target.getX() + offset[0];
            double y = target.getY() + 0.5;
            double z = target.getZ() + offset[1];
            context.level().sendParticles(ParticleTypes.FLAME, x, y, z, 35, 0.20, 1.20, 0.20, 0.08);
            context.level().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 18, 0.15, 1.00, 0.15, 0.05);
        }

        // hurt returns false when the damage is not applied, and in that case no fire is set.
        boolean hit = target.hurt(context.level().damageSources().mobAttack(doci), 10.0F);
        if (hit) {
            target.igniteForSeconds(6.0F);
        }

        context.level().playSound(
                null,
                target.blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE,
                1.2F,
                0.80F
        );

        // The 40-tick global cooldown is set even when the hit did not land.
        context.controller().setGlobalCooldownTicks(40);
        return AbilityUseResult.SUCCESS;
    }
}
