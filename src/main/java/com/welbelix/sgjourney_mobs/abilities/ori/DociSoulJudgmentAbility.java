/*
 * Gives OriDoci a phase 3 channel that needs isCombatPhase(3) and a visible target 3 to 20 blocks
 * away, and lasts CHANNEL_TICKS. beginCharge announces the judgment to the target and applies
 * nausea and darkness for 70 ticks. tickCharge holds the target in a slow lift, drains health into
 * the Doci every 10 ticks and draws a soul-fire beam between them. activate throws the target away
 * from the Doci without further damage and sets a 60-tick global cooldown.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityConditions;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.entities.OriDoci;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class DociSoulJudgmentAbility implements MobAbility<OriDoci> {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "doci_soul_judgment");

    /**
     * This value is also returned as chargeTicks, and the 70-tick effects in beginCharge match it.
     */
    private static final int CHANNEL_TICKS = 70; // 3.5s

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 300;
    }

    @Override
    public int cooldownTicks() {
        return 260;
    }

    @Override
    public int chargeTicks() {
        return CHANNEL_TICKS;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<OriDoci> context) {
        // Phase 3 only
        return context.mob().isCombatPhase(3)
                && MobAbilityConditions.targetWithin(context, 3.0, 20.0)
                && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(MobAbilityContext<OriDoci> context) {
        LivingEntity target = context.target();
        if (target != null && target.isAlive()) {
            target.sendSystemMessage(Component.literal("The Doci: Your soul shall be judged."));
            target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 70, 0));
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 70, 0));
        }

        context.level().playSound(
                null,
                context.mob().blockPosition(),
                SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE,
                0.8F,
                0.80F
        );
    }

    @Override
    public void tickCharge(MobAbilityContext<OriDoci> context, int chargeTick) {
        OriDoci doci = context.mob();
        LivingEntity target = context.target();
        if (target == null || !target.isAlive()) {
            return;
        }

        doci.getLookControl().setLookAt(target, 40.0F, 40.0F);

        // levitate player slightly (judgment lift)
        target.setDeltaMovement(0.0, 0.08, 0.0);
        // hurtMarked makes the server send the new velocity to the client. Because the velocity is
        // replaced every tick, the target cannot move sideways during the channel.
        target.hurtMarked = true;

        // keep effects topped up
        target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 3, 0));
        target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 3, 0));

        // DoT + self-heal every 10 ticks
        if (chargeTick > 0 && (chargeTick % 10) == 0) {
            // Each tick that is a positive multiple of 10 deals 3 damage. If the counter runs from
            // 0 to 69, that is ticks 10 to 60: six hits and 18 damage in all. The Doci heals 3
            // only when hurt reports that the hit landed.
            boolean ok = target.hurt(context.level().damageSources().mobAttack(doci), 3.0F);
            if (ok) {
                doci.heal(3.0F);
                context.level().sendParticles(
                        ParticleTypes.HEART,
                        doci.getX(), doci.getY() + 1.5, doci.getZ(),
                        5, 0.3, 0.5, 0.3, 0.05
                );
            }
        }

        // particles on target
        if ((chargeTick % 2) == 0) {
            context.level().sendParticles(
                    ParticleTypes.SOUL,
                    target.getX(), target.getY() + 1.0, target.getZ(),
                    10, 0.4, 0.8, 0.4,
                    0.04
            );
        }

        // beam from target eyes to doci eyes
        if ((chargeTick % 3) == 0) {
            Vec3 start = target.getEyePosition();
            Vec3 end = doci.getEyePosition();
            Vec3 dir = end.subtract(start);
            double dist = dir.length();
            // Skips the case where the two eye positions coincide and there is no direction to
            // step along.
            if (dist > 0.001) {
                Vec3 step = dir.normalize().scale(0.5);
                Vec3 cur = start;
                // One point is drawn every 0.5 blocks, capped at 40 points (20 blocks, matching
                // the canUse range). For example, 7.3 blocks gives 14 points, the last 7.0 blocks
                // from the target's eyes, because cur is advanced before each particle.
                int steps = Math.min(40, (int) (dist * 2.0));
                for (int i = 0; i < steps; i++) {
                    cur = cur.add(step);
                    context.level().sendParticles(
                            ParticleTypes.SOUL_FIRE_FLAME,
                            cur.x, cur.y, cur.z,
                            1,
                            0.01, 0.01, 0.01,
                            0.0
                    );
                }
            }
        }
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<OriDoci> context) {
        OriDoci doci = context.mob();
        LivingEntity target = context.target();
        if (target == null || !target.isAlive()) {
            return AbilityUseResult.FAILED;
        }

        // knockback outward from Doci
        Vec3 away = target.position().subtract(doci.position());
        // When the two positions are within 0.01 blocks the difference has no usable direction, so
        // the Doci's look direction is used instead.
        if (away.lengthSqr() < 1.0e-4) {
            away = doci.getLookAngle();
        }
        // away keeps its vertical part, so a target above or below the Doci gets less horizontal
        // push. For example, (3, 0, 4) normalizes to (0.6, 0, 0.8) and becomes a velocity of
        // (1.35, 1.0, 1.8).
        away = away.normalize();

        // Big pop + forward push
        target.setDeltaMovement(
                away.x * 2.25,
                1.00,
                away.z * 2.25
        );
        target.hurtMarked = true;

        context.level().playSound(
                null,
                target.blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE,
                1.4F,
                0.55F
        );

        context.level().sendParticles(
                ParticleTypes.SOUL,
                target.getX(), target.getY() + 1.0, target.getZ(),
                70, 0.8, 1.0, 0.8, 0.18
        );

        // No damage is dealt here; the channel's ticks already dealt it.
        context.controller().setGlobalCooldownTicks(60);
        return AbilityUseResult.SUCCESS;
    }
}
