/*
 * Defines a charged debuff ability for OriDoci that can only be chosen in combat phase 2 against a
 * visible target between 2 and 28 blocks away. beginCharge warns the target with a chat line and a
 * sound. Each tickCharge call keeps the Doci facing the target and emits flames. activate applies
 * darkness, nausea and slowness to a living target, then sets the controller's global cooldown. A
 * null or dead target makes activate return FAILED with no effects.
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

public final class DociVoiceOfTheOriAbility implements MobAbility<OriDoci> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs",
            "doci_voice_of_the_ori"
    );

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 210;
    }

    @Override
    public int cooldownTicks() {
        // 220 ticks is 11 seconds, separate from the shorter 45-tick global cooldown that activate
        // sets on success.
        return 220;
    }

    @Override
    public int chargeTicks() {
        return 25;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<OriDoci> context) {
        // The && chain short-circuits, so the range and sight checks run only once the Doci is in
        // phase 2.
        return context.mob().isCombatPhase(2)
                && MobAbilityConditions.targetWithin(context, 2.0D, 28.0D)
                && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(MobAbilityContext<OriDoci> context) {
        LivingEntity target = context.target();

        // The target may be absent when charging starts; the message is then skipped, but the
        // sound below still plays.
        if (target != null) {
            target.sendSystemMessage(Component.literal("The Doci: Kneel before the Ori."));
        }

        // A null player argument excludes no one from hearing the sound at the Doci's block
        // position.
        context.level().playSound(
                null,
                context.mob().blockPosition(),
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.HOSTILE,
                1.2F,
                0.30F
        );
    }

    @Override
    public void tickCharge(MobAbilityContext<OriDoci> context, int chargeTick) {
        OriDoci doci = context.mob();
        LivingEntity target = context.target();

        // An early return skips both the look and the particles, so a missing or dead target makes
        // the tick do nothing.
        if (target == null || !target.isAlive()) {
            return;
        }

        doci.getLookControl().setLookAt(target, 40.0F, 40.0F);

        // Even ticks only, so ticks 0, 2, 4 and so on each emit 8 flame particles at eye height.
        if (chargeTick % 2 == 0) {
            context.level().sendParticles(
                    ParticleTypes.FLAME,
                    doci.getX(),
                    doci.getEyeY(),
                    doci.getZ(),
                    8,
                    0.25D,
                    0.20D,
                    0.25D,
                    0.02D
            );
        }
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<OriDoci> context) {
        LivingEntity target = context.target();

        // Failing here applies no effects and leaves the global cooldown untouched.
        if (target == null || !target.isAlive()) {
            return AbilityUseResult.FAILED;
        }

        // At 20 ticks per second, darkness and nausea last 7 seconds at amplifier 0. The slowness
        // below has amplifier 1, which is Slowness II, for 5 seconds.
        target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0));
        target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 140, 0));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));

        context.level().playSound(
                null,
                target.blockPosition(),
                SoundEvents.ELDER_GUARDIAN_CURSE,
                SoundSource.HOSTILE,
                1.0F,
                0.70F
        );

        context.level().sendParticles(
                ParticleTypes.SOUL,
                target.getX(),
                target.getY() + 1.0D,
                target.getZ(),
                50,
                0.60D,
                0.90D,
                0.60D,
                0.10D
        );

        // This is reached only on the success path, after every effect has been applied.
        context.controller().setGlobalCooldownTicks(45);
        return AbilityUseResult.SUCCESS;
    }
}
