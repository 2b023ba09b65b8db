/*
 * Gives Adria a telekinetic grab on a visible target that MobAbilityConditions accepts with range
 * bounds 1.5 and 18.0. For the 24-tick charge she keeps facing the target while its velocity is
 * forced into a slow upward drift. On release the target takes damage that scales with her phase
 * and is flung away from her. tickCharge and activate both work on the context's current target.
 * Each sets hurtMarked after changing the target's velocity so the new motion is sent to its
 * client.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityConditions;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.entities.Adria;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Control ability: holds the target in the air while charging, then
 * damages it and launches it away from Adria.
 */
public final class AdriaTelekineticCrushAbility implements MobAbility<Adria> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs",
            "adria_telekinetic_crush");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 180;
    }

    @Override
    public int cooldownTicks() {
        return 95;
    }

    @Override
    public int chargeTicks() {
        return 24;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<Adria> context) {
        return MobAbilityConditions.targetWithin(context, 1.5, 18.0)
                && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(MobAbilityContext<Adria> context) {
        context.level().playSound(
                null,
                context.mob().blockPosition(),
                SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE,
                1.1F,
                0.5F);
    }

    @Override
    public void tickCharge(MobAbilityContext<Adria> context, int chargeTick) {
        Adria adria = context.mob();
        LivingEntity target = context.target();
        // With no living target, the tick does nothing, the hold stops and activate will later
        // fail.
        if (target == null || !target.isAlive()) {
            return;
        }

        adria.getLookControl().setLookAt(target, 50.0F, 50.0F);
        // Velocity is replaced every tick rather than added to. This cancels the target's own
        // movement and keeps it rising slowly for the whole charge.
        target.setDeltaMovement(0.0, 0.065, 0.0);
        target.hurtMarked = true;
        // Enchant particles appear around the target only on even charge ticks.
        if (chargeTick % 2 == 0) {
            context.level().sendParticles(
                    ParticleTypes.ENCHANT,
                    target.getX(),
                    target.getY() + 1.0,
                    target.getZ(),
                    18,
                    0.5,
                    0.9,
                    0.5,
                    0.12);
        }
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<Adria> context) {
        Adria adria = context.mob();
        LivingEntity target = context.target();
        if (target == null || !target.isAlive()) {
            return AbilityUseResult.FAILED;
        }

        // Damage is 12 in phase one or below, 15 in phase two and 18 from phase three.
        float damage = adria.getCombatPhase() >= 3 ? 18.0F : adria.getCombatPhase() == 2 ? 15.0F : 12.0F;
        // If the hit is rejected, for example by invulnerability, the ability fails. No knockback,
        // effects or global cooldown follow.
        if (!target.hurt(context.level().damageSources().mobAttack(adria), damage)) {
            return AbilityUseResult.FAILED;
        }

        // The push points from Adria to the target. If they overlap, with a squared length under
        // 0.0001, her look direction is used so normalize never gets a near-zero vector.
        Vec3 knockback = target.position().subtract(adria.position());
        if (knockback.lengthSqr() < 0.0001) {
            knockback = adria.getLookAngle();
        }
        knockback = knockback.normalize();
        double horizontal = adria.getCombatPhase() >= 3 ? 2.4 : 1.9;
        // The normalised vector keeps its vertical part, so a target well above or below her gets
        // less sideways push. Example: a target level with her along +x gets (2.4, 1.0, 0) in
        // phase three and (1.9, 0.75, 0) before it.
        target.setDeltaMovement(knockback.x * horizontal, adria.getCombatPhase() >= 3 ? 1.0 : 0.75, knockback.z * horizontal);
        target.hurtMarked = true;
        context.level().playSound(null, target.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.1F, 0.8F);
        context.level().sendParticles(
                ParticleTypes.POOF,
                target.getX(),
                target.getY() + 1.0,
                target.getZ(),
                50,
                0.6,
                0.9,
                0.6,
                0.22);
        // Sets a 30-tick global cooldown only after a successful hit.
        context.controller().setGlobalCooldownTicks(30);
        return AbilityUseResult.SUCCESS;
    }
}
