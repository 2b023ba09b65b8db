/*
 * Defines Ra's close-range crush. During an 18-tick charge Ra turns toward the target and damps
 * the target's movement. It then deals phase-scaled damage and throws the target away from Ra. It
 * scores highest against melee pressure, a target in melee range, or three or more recent melee
 * hits.
 */
package com.welbelix.sgjourney_mobs.abilities.goauld;

import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityConditions;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.boss.BossCombatSnapshot;
import com.welbelix.sgjourney_mobs.boss.BossPlayerTactic;
import com.welbelix.sgjourney_mobs.entities.SystemLordRa;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class RaKaraKeshCrushAbility implements MobAbility<SystemLordRa> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "ra_kara_kesh_crush");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 160;
    }

    @Override
    public int priority(MobAbilityContext<SystemLordRa> context) {
        BossCombatSnapshot snapshot = context.mob().getBossController().adaptiveAI().snapshot();
        int score = priority();

        if (snapshot.dominantTactic() == BossPlayerTactic.MELEE_PRESSURE) {
            score += 350;
        }

        if (snapshot.targetInMeleeRange()) {
            score += 200;
        }

        if (snapshot.recentMeleeHits() >= 3) {
            score += 120;
        }

        return score;
    }

    @Override
    public int cooldownTicks() {
        return 105;
    }

    @Override
    public int chargeTicks() {
        return 18;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<SystemLordRa> context) {
        // Needs a visible target 1.5 to 13 blocks away.
        return MobAbilityConditions.targetWithin(context, 1.5, 13.0) && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(MobAbilityContext<SystemLordRa> context) {
        context.level().playSound(null, context.mob().blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 0.90F, 0.75F);
    }

    @Override
    public void tickCharge(MobAbilityContext<SystemLordRa> context, int chargeTick) {
        SystemLordRa ra = context.mob();
        LivingEntity target = context.target();

        if (target == null || !target.isAlive()) {
            return;
        }

        ra.getLookControl().setLookAt(target, 40.0F, 40.0F);

        // Hold the target nearly in place while the crush charges.
        Vec3 movement = target.getDeltaMovement();
        // Each tick cuts horizontal speed to 18 percent, so about 3 percent is left after two
        // ticks, and vertical speed is raised to at least 0.025.
        target.setDeltaMovement(movement.x * 0.18, Math.max(movement.y, 0.025), movement.z * 0.18);
        // Marks the velocity change so the server sends it to the client.
        target.hurtMarked = true;

        if (chargeTick % 2 == 0) {
            context.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + 1.0, target.getZ(), 12, 0.40, 0.75, 0.40, 0.08);
        }
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<SystemLordRa> context) {
        SystemLordRa ra = context.mob();
        LivingEntity target = context.target();

        if (target == null || !target.isAlive()) {
            return AbilityUseResult.FAILED;
        }

        // Phase 3 deals 14, phase 2 deals 11, and any other phase deals 8.
        float damage = switch (ra.getCombatPhase()) {
            case 3 -> 14.0F;
            case 2 -> 11.0F;
            default -> 8.0F;
        };

        boolean damaged = target.hurt(context.level().damageSources().mobAttack(ra), damage);

        // If the hit is refused, no knockback, sound or global cooldown follows.
        if (!damaged) {
            return AbilityUseResult.FAILED;
        }

        Vec3 direction = target.position().subtract(ra.position());

        // When Ra and the target overlap, the zero vector cannot be normalized, so Ra's facing is
        // used.
        if (direction.lengthSqr() < 0.0001) {
            direction = ra.getLookAngle();
        }

        // direction keeps its vertical part, so a height difference shrinks the push. A target 3
        // blocks out and 4 up gets (0.6, 0.8) and a phase-2 horizontal push of 0.6 * 1.75 = 1.05.
        direction = direction.normalize();

        double horizontalStrength = switch (ra.getCombatPhase()) {
            case 3 -> 2.10;
            case 2 -> 1.75;
            default -> 1.40;
        };

        // Vertical velocity is replaced, not added: 0.90 in phase 3, otherwise 0.65.
        target.setDeltaMovement(direction.x * horizontalStrength, ra.getCombatPhase() >= 3 ? 0.90 : 0.65, direction.z * horizontalStrength);
        target.hurtMarked = true;

        context.level().playSound(null, target.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.95F, 1.10F);

        context.level().sendParticles(ParticleTypes.POOF, target.getX(), target.getY() + 1.0, target.getZ(), 35, 0.50, 0.80, 0.50, 0.18);

        context.controller().setGlobalCooldownTicks(30);
        return AbilityUseResult.SUCCESS;
    }
}
