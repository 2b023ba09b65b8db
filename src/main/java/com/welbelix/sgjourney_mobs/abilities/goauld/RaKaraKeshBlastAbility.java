/*
 * Defines Ra's ranged attack. A 12-tick charge turns Ra toward the target and shows sparks, and
 * then WraithBlast projectiles launch at the target's eyes. The score rises when the player fights
 * from range or the target is far, and falls when the target is in melee reach. From combat phase
 * 3 it fires a three-shot fan at a higher speed and sets a shorter global cooldown.
 */
package com.welbelix.sgjourney_mobs.abilities.goauld;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityConditions;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.boss.BossCombatSnapshot;
import com.welbelix.sgjourney_mobs.boss.BossPlayerTactic;
import com.welbelix.sgjourney_mobs.entities.SystemLordRa;
import com.welbelix.sgjourney_mobs.entities.projectiles.WraithBlast;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class RaKaraKeshBlastAbility implements MobAbility<SystemLordRa> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "ra_kara_kesh_blast");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 100;
    }

    @Override
    public int priority(MobAbilityContext<SystemLordRa> context) {
        BossCombatSnapshot snapshot = context.mob().getBossController().adaptiveAI().snapshot();
        int score = priority();

        if (snapshot.dominantTactic() == BossPlayerTactic.RANGED_PRESSURE) {
            score += 220;
        }

        if (snapshot.dominantTactic() == BossPlayerTactic.KEEPING_DISTANCE) {
            score += 180;
        }

        if (snapshot.targetDistance() >= 12.0) {
            score += 80;
        }

        if (snapshot.targetInMeleeRange()) {
            score -= 120;
        }

        return score;
    }

    @Override
    public int cooldownTicks() {
        return switch (1) {
            default -> 45;
        };
    }

    @Override
    public int chargeTicks() {
        return 12;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<SystemLordRa> context) {
        // Usable only for a visible target between 3 and 30 blocks away.
        return MobAbilityConditions.targetWithin(context, 3.0, 30.0) && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(MobAbilityContext<SystemLordRa> context) {
        context.level().playSound(null, context.mob().blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 0.75F, 1.35F);
    }

    @Override
    public void tickCharge(MobAbilityContext<SystemLordRa> context, int chargeTick) {
        SystemLordRa ra = context.mob();
        LivingEntity target = context.target();

        if (target != null && target.isAlive()) {
            ra.getLookControl().setLookAt(target, 40.0F, 40.0F);
        }

        // Sparks appear just ahead of Ra, a little below eye height, near where blasts are
        // launched.
        Vec3 look = ra.getLookAngle();
        context.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, ra.getX() + look.x * 0.65, ra.getEyeY() - 0.35, ra.getZ() + look.z * 0.65, 4, 0.08, 0.08, 0.08, 0.02);
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<SystemLordRa> context) {
        SystemLordRa ra = context.mob();
        LivingEntity target = context.target();

        // A dead or missing target fails without firing or setting the global cooldown.
        if (target == null || !target.isAlive()) {
            return AbilityUseResult.FAILED;
        }

        int shots = ra.getCombatPhase() >= 3 ? 3 : 1;

        for (int shot = 0; shot < shots; shot++) {
            Vec3 look = ra.getLookAngle();
            double startX = ra.getX() + look.x * 0.75;
            // Each later shot starts 0.04 blocks higher than the one before.
            double startY = ra.getEyeY() - 0.35 + shot * 0.04;
            double startZ = ra.getZ() + look.z * 0.75;
            // Volley offsets are -0.12, 0 and +0.12. The offset is applied across the horizontal
            // aim, which fans the shots sideways. Inaccuracy is 0, so this is the only spread.
            double spread = shots == 3 ? (shot - 1) * 0.12 : 0.0;
            // h is the horizontal distance to the target, floored so a target straight above or
            // below does not divide by zero.
            double dx = target.getX() - startX, dz = target.getZ() - startZ, h = Math.max(Math.sqrt(dx * dx + dz * dz), 1.0E-4);

            WraithBlast blast = new WraithBlast(ModEntities.WRAITH_BLAST.get(), ra, context.level());

            blast.setPos(startX, startY, startZ);
            // (dz/h, -dx/h) is the unit vector across the horizontal aim, so spread moves the aim
            // point sideways by that many blocks. At 10 blocks, 0.12 turns a shot by about 0.7
            // degrees.
            blast.shoot(dx + dz / h * spread, target.getEyeY() - startY, dz - dx / h * spread, ra.getCombatPhase() >= 3 ? 2.35F : 2.0F, 0.0F);

            context.level().addFreshEntity(blast);
        }

        context.level().playSound(null, ra.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.10F, 1.15F);
        // Shorter in phase 3, at 12 ticks instead of 20.
        context.controller().setGlobalCooldownTicks(ra.getCombatPhase() >= 3 ? 12 : 20);
        return AbilityUseResult.SUCCESS;
    }
}
