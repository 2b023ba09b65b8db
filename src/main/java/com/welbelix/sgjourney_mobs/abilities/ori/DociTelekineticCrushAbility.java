/*
 * Gives OriDoci a telekinetic hold and throw against a visible target 1.5 to 15 blocks away. Over
 * the 20-tick charge, tickCharge keeps the Doci facing the target and bleeds off the target's
 * horizontal speed each tick. activate then deals 12 damage and, only if that lands, flings the
 * target away from the Doci, plays an explosion sound and sets a 30-tick global cooldown.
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
import net.minecraft.world.phys.Vec3;

public final class DociTelekineticCrushAbility implements MobAbility<OriDoci> {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "doci_telekinetic_crush");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 150;
    }

    @Override
    public int cooldownTicks() {
        return 110;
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
    public boolean canUse(MobAbilityContext<OriDoci> context) {
        return MobAbilityConditions.targetWithin(context, 1.5, 15.0)
                && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(MobAbilityContext<OriDoci> context) {
        context.level().playSound(
                null,
                context.mob().blockPosition(),
                SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE,
                1.0F,
                0.45F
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
        Vec3 vel = target.getDeltaMovement();
        // Each tick, horizontal speed is cut to 15% and vertical speed is held at 0.03 or more, so
        // the target hangs instead of falling. For example, (0.4, -0.08, 0) becomes (0.06, 0.03,
        // 0), and over the charge sideways movement nearly stops.
        target.setDeltaMovement(vel.x * 0.15, Math.max(vel.y, 0.03), vel.z * 0.15);
        // Flags the velocity change so it is sent to the client.
        target.hurtMarked = true;

        if ((chargeTick % 2) == 0) {
            context.level().sendParticles(
                    ParticleTypes.ENCHANT,
                    target.getX(),
                    target.getY() + 1.0,
                    target.getZ(),
                    14,
                    0.45, 0.80, 0.45,
                    0.10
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

        boolean hit = target.hurt(context.level().damageSources().mobAttack(doci), 12.0F);
        // A hit that is not applied ends with FAILED, before any knockback, sound or global
        // cooldown.
        if (!hit) {
            return AbilityUseResult.FAILED;
        }

        Vec3 away = target.position().subtract(doci.position());
        // When the two positions are within 0.01 blocks, the look direction is used because the
        // difference has no usable direction.
        if (away.lengthSqr() < 1.0e-4) {
            away = doci.getLookAngle();
        }
        away = away.normalize();

        // The throw is 1.65 times the normalized away direction sideways and 0.70 upward, so a
        // target level with the Doci and due east gets (1.65, 0.70, 0).
        target.setDeltaMovement(
                away.x * 1.65,
                0.70,
                away.z * 1.65
        );
        target.hurtMarked = true;

        context.level().playSound(
                null,
                target.blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE,
                1.0F,
                0.70F
        );
        context.level().sendParticles(
                ParticleTypes.POOF,
                target.getX(),
                target.getY() + 1.0,
                target.getZ(),
                40,
                0.50, 0.80, 0.50,
                0.20
        );

        context.controller().setGlobalCooldownTicks(30);
        return AbilityUseResult.SUCCESS;
    }
}
