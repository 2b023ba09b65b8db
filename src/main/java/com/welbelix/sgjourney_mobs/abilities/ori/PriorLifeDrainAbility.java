/*
 * Implements a channelled life drain for OriPrior. It is usable only at ability tier 4, below full
 * health, and with a visible target 2 to 14 blocks away. The whole effect happens during the
 * charge: each tickCharge call nauseates and slows the target and draws a particle beam. Every
 * tenth tick it deals 2 damage and heals the Prior the same amount if the hit lands. activate only
 * plays a closing sound and particles and sets a 45-tick global cooldown, or returns FAILED if the
 * target is gone.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PriorLifeDrainAbility implements MobAbility<OriPrior> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs",
            "prior_life_drain"
    );

    /**
     * Used both as the charge length and as the duration of the nausea applied in beginCharge, so
     * the two always match.
     */
    private static final int DRAIN_DURATION_TICKS = 60;
    /**
     * chargeTick values 10, 20, 30 and so on each trigger a pulse; tick 0 is excluded by the
     * chargeTick > 0 guard.
     */
    private static final int DRAIN_INTERVAL_TICKS = 10;
    /**
     * 2.0 damage and 2.0 healing per pulse, so the Prior gains exactly what each landed hit
     * removes.
     */
    private static final float DAMAGE_PER_PULSE = 2.0F;
    private static final float HEAL_PER_PULSE = 2.0F;

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 225;
    }

    @Override
    public int cooldownTicks() {
        return 240;
    }

    @Override
    public int chargeTicks() {
        return DRAIN_DURATION_TICKS;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<OriPrior> context) {
        OriPrior prior = context.mob();

        // The health check keeps the drain from being picked while the Prior is already at full
        // health.
        return prior.hasAbilityTier(4)
                && prior.getHealth() < prior.getMaxHealth()
                && MobAbilityConditions.targetWithin(context, 2.0D, 14.0D)
                && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(MobAbilityContext<OriPrior> context) {
        LivingEntity target = context.target();

        if (target != null && target.isAlive()) {
            // The arguments are non-ambient, with visible particles and a shown icon.
            target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, DRAIN_DURATION_TICKS, 0, false, true, true));
        }

        context.level().playSound(
                null,
                context.mob().blockPosition(),
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.HOSTILE,
                0.90F,
                0.35F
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

        // A 2-tick nausea is added on every tick the target is valid, so nausea continues for as
        // long as charge ticks keep arriving.
        target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 2, 0, false, true, true));

        Vec3 targetMovement = target.getDeltaMovement();
        // Horizontal speed drops to a quarter, for example 0.4 becomes 0.1, while vertical motion
        // is kept so gravity and jumps still act.
        target.setDeltaMovement(targetMovement.x * 0.25D, targetMovement.y, targetMovement.z * 0.25D);
        // hurtMarked makes the server send the changed velocity to the client, which player
        // movement otherwise would not pick up.
        target.hurtMarked = true;

        if (chargeTick > 0 && chargeTick % DRAIN_INTERVAL_TICKS == 0) {
            // hurt returns false when the damage does not apply, for example during
            // invulnerability frames. In that case there is no healing, heart particles or sound.
            boolean damaged = target.hurt(context.level().damageSources().mobAttack(prior), DAMAGE_PER_PULSE);

            if (damaged) {
                prior.heal(HEAL_PER_PULSE);

                context.level().sendParticles(
                        ParticleTypes.HEART,
                        prior.getX(),
                        prior.getY() + 1.5D,
                        prior.getZ(),
                        4,
                        0.30D,
                        0.45D,
                        0.30D,
                        0.05D
                );

                context.level().playSound(
                        null,
                        target.blockPosition(),
                        SoundEvents.PLAYER_HURT,
                        SoundSource.HOSTILE,
                        0.55F,
                        0.50F
                );
            }
        }

        if (chargeTick % 2 == 0) {
            context.level().sendParticles(
                    ParticleTypes.SOUL,
                    target.getX(),
                    target.getY() + 1.0D,
                    target.getZ(),
                    6,
                    0.35D,
                    0.70D,
                    0.35D,
                    0.025D
            );
        }

        // Draw a beam of particles from the target's eyes to the prior's eyes
        if (chargeTick % 3 == 0) {
            Vec3 toPrior = prior.getEyePosition().subtract(target.getEyePosition());
            double distance = toPrior.length();

            // This guard avoids normalizing a near-zero vector when the two eye positions
            // coincide.
            if (distance > 0.001D) {
                Vec3 step = toPrior.normalize().scale(0.50D);
                Vec3 particlePosition = target.getEyePosition();

                // Two particles per block spaced 0.5 apart, capped at 30. A distance of 6.3 gives
                // 12 particles covering 6 blocks; at 20 blocks the cap of 30 covers only 15.
                int particleCount = Math.min(30, (int) (distance * 2.0D));

                for (int i = 0; i < particleCount; i++) {
                    // The step is added before each spawn, so the first particle sits 0.5 blocks
                    // from the target's eyes.
                    particlePosition = particlePosition.add(step);

                    context.level().sendParticles(
                            ParticleTypes.SOUL_FIRE_FLAME,
                            particlePosition.x,
                            particlePosition.y,
                            particlePosition.z,
                            1,
                            0.015D,
                            0.015D,
                            0.015D,
                            0.0D
                    );
                }
            }
        }
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<OriPrior> context) {
        LivingEntity target = context.target();

        if (target == null || !target.isAlive()) {
            return AbilityUseResult.FAILED;
        }

        context.level().playSound(
                null,
                target.blockPosition(),
                SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE,
                1.0F,
                0.55F
        );

        context.level().sendParticles(
                ParticleTypes.SOUL,
                target.getX(),
                target.getY() + 1.0D,
                target.getZ(),
                30,
                0.50D,
                0.90D,
                0.50D,
                0.10D
        );

        // This runs only when the target survived the channel, since dead or missing targets
        // return FAILED first.
        context.controller().setGlobalCooldownTicks(45);
        return AbilityUseResult.SUCCESS;
    }
}
