/*
 * Implements a ranged fire projectile ability for OriPrior, gated on ability tier 2 and a visible
 * target 3 to 24 blocks away. Charging plays a sound and turns the Prior toward the target, with
 * small flames in front of it. activate computes a spawn point just ahead of the Prior, aims at
 * the target's eyes and spawns a PriorFireBlast. It then sets a 25-tick global cooldown, which is
 * much shorter than the ability's own 80-tick cooldown.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityConditions;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.entities.OriPrior;
import com.welbelix.sgjourney_mobs.entities.projectiles.PriorFireBlast;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PriorFireBlastAbility implements MobAbility<OriPrior> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "sgjourney_mobs",
            "prior_fire_blast"
    );

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 100;
    }

    @Override
    public int cooldownTicks() {
        return 80;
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
    public boolean canUse(MobAbilityContext<OriPrior> context) {
        return context.mob().hasAbilityTier(2)
                && MobAbilityConditions.targetWithin(context, 3.0D, 24.0D)
                && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(MobAbilityContext<OriPrior> context) {
        context.level().playSound(
                null,
                context.mob().blockPosition(),
                SoundEvents.BLAZE_SHOOT,
                SoundSource.HOSTILE,
                0.55F,
                0.55F
        );
    }

    @Override
    public void tickCharge(MobAbilityContext<OriPrior> context, int chargeTick) {
        OriPrior prior = context.mob();
        LivingEntity target = context.target();

        // Only the look is guarded; the flame particles below still appear even when there is no
        // target.
        if (target != null) {
            prior.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }

        if (chargeTick % 2 == 0) {
            // Only the x and z parts of the look vector are used, so the flames sit 0.60 blocks
            // ahead horizontally and 0.25 below the eyes. The horizontal offset shrinks as the
            // Prior looks up or down.
            Vec3 look = prior.getLookAngle();

            context.level().sendParticles(
                    ParticleTypes.FLAME,
                    prior.getX() + look.x * 0.60D,
                    prior.getEyeY() - 0.25D,
                    prior.getZ() + look.z * 0.60D,
                    2,
                    0.08D,
                    0.08D,
                    0.08D,
                    0.01D
            );
        }
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<OriPrior> context) {
        OriPrior prior = context.mob();
        LivingEntity target = context.target();

        // Without a live target, no projectile, sound or cooldown is produced.
        if (target == null || !target.isAlive()) {
            return AbilityUseResult.FAILED;
        }

        Vec3 look = prior.getLookAngle();
        // For example, facing due east gives a look of (1, 0, 0), so the start point is x + 0.75
        // at the same z. The start is 0.25 below eye height, matching the charge particles apart
        // from the larger 0.75 offset.
        double startX = prior.getX() + look.x * 0.75D;
        double startY = prior.getEyeY() - 0.25D;
        double startZ = prior.getZ() + look.z * 0.75D;

        // The aim vector runs from the spawn point to the target's eyes, not from the Prior's
        // centre. Projectile.shoot normalizes it, so only its direction matters.
        double dx = target.getX() - startX;
        double dy = target.getEyeY() - startY;
        double dz = target.getZ() - startZ;

        PriorFireBlast projectile = new PriorFireBlast(ModEntities.PRIOR_FIRE_BLAST.get(), context.level());
        projectile.setOwner(prior);
        projectile.setPos(startX, startY, startZ);
        // A speed of 1.35 and an inaccuracy of 0 give a straight shot with no random spread.
        projectile.shoot(dx, dy, dz, 1.35F, 0.0F);

        context.level().addFreshEntity(projectile);

        context.level().playSound(
                null,
                prior.blockPosition(),
                SoundEvents.FIRECHARGE_USE,
                SoundSource.HOSTILE,
                1.0F,
                0.75F
        );

        context.level().sendParticles(
                ParticleTypes.FLAME,
                startX,
                startY,
                startZ,
                12,
                0.15D,
                0.15D,
                0.15D,
                0.035D
        );

        // Set only after the projectile has been spawned successfully.
        context.controller().setGlobalCooldownTicks(25);
        return AbilityUseResult.SUCCESS;
    }
}
