/*
 * Implements a channelled hold for OriPrior, gated on ability tier 4 and a visible target 3 to 18
 * blocks away. On every tickCharge call with a live target, the target's horizontal motion is
 * cancelled and its fall is slowed. Every tenth tick deals 2 damage, and particles pulse at two
 * different rates. activate applies a final horizontal stop with a sound and particles, then sets
 * a 40-tick global cooldown; a null or dead target makes it return FAILED instead.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityConditions;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.entities.OriPrior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PriorSuppressionAbility implements MobAbility<OriPrior> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs",
            "prior_suppression"
    );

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
        return 200;
    }

    @Override
    public int chargeTicks() {
        return 50;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<OriPrior> context) {
        return context.mob().hasAbilityTier(4)
                && MobAbilityConditions.targetWithin(context, 3.0D, 18.0D)
                && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(MobAbilityContext<OriPrior> context) {
        context.level().playSound(
                null,
                context.mob().blockPosition(),
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.HOSTILE,
                1.0F,
                0.40F
        );
    }

    @Override
    public void tickCharge(MobAbilityContext<OriPrior> context, int chargeTick) {
        OriPrior prior = context.mob();
        LivingEntity target = context.target();

        if (target == null || !target.isAlive()) {
            return;
        }

        prior.getLookControl().setLookAt(target, 30.0F, 30.0F);

        Vec3 movement = target.getDeltaMovement();
        // Horizontal speed is zeroed, and vertical speed is clamped to no lower than -0.05. A fall
        // at -0.5 becomes -0.05, while upward motion is left unchanged.
        target.setDeltaMovement(0.0D, Math.max(movement.y, -0.05D), 0.0D);
        // Flags the velocity change so it reaches a player's client.
        target.hurtMarked = true;

        // The result of hurt is ignored, so the hurt sound plays at ticks 10, 20, 30 and so on
        // even when the damage does not apply.
        if (chargeTick > 0 && chargeTick % 10 == 0) {
            target.hurt(context.level().damageSources().mobAttack(prior), 2.0F);

            context.level().playSound(
                    null,
                    target.blockPosition(),
                    SoundEvents.PLAYER_HURT,
                    SoundSource.HOSTILE,
                    0.55F,
                    0.65F
            );
        }

        // Witch particles appear on even ticks and enchant particles on multiples of 5, so both
        // fire together on ticks 0, 10, 20 and so on.
        if (chargeTick % 2 == 0) {
            context.level().sendParticles(
                    ParticleTypes.WITCH,
                    target.getX(),
                    target.getY() + 1.0D,
                    target.getZ(),
                    8,
                    0.35D,
                    0.70D,
                    0.35D,
                    0.04D
            );
        }

        if (chargeTick % 5 == 0) {
            context.level().sendParticles(
                    ParticleTypes.ENCHANT,
                    target.getX(),
                    target.getY() + 1.0D,
                    target.getZ(),
                    12,
                    0.45D,
                    0.80D,
                    0.45D,
                    0.07D
            );
        }
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<OriPrior> context) {
        LivingEntity target = context.target();

        if (target == null || !target.isAlive()) {
            return AbilityUseResult.FAILED;
        }

        // Unlike the charge ticks, this keeps the vertical speed as it is without the -0.05 clamp.
        target.setDeltaMovement(0.0D, target.getDeltaMovement().y, 0.0D);
        target.hurtMarked = true;

        context.level().playSound(
                null,
                target.blockPosition(),
                SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE,
                0.90F,
                0.50F
        );

        context.level().sendParticles(
                ParticleTypes.WITCH,
                target.getX(),
                target.getY() + 1.0D,
                target.getZ(),
                30,
                0.50D,
                0.90D,
                0.50D,
                0.12D
        );

        context.controller().setGlobalCooldownTicks(40);
        return AbilityUseResult.SUCCESS;
    }
}
