/*
 * Gives OriDoci an aimed fire projectile for a target 3 to 30 blocks away and in sight.
 * beginCharge plays a low blaze sound. tickCharge keeps the Doci turned toward the target while
 * drawing flames just in front of its face. activate spawns a PriorFireBlast at a muzzle point
 * ahead of the eyes, aims it at the target's eyes, and sets a 20-tick global cooldown alongside
 * the ability's own 55-tick cooldown.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityConditions;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.entities.OriDoci;
import com.welbelix.sgjourney_mobs.entities.projectiles.PriorFireBlast;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class DociFireBlastAbility implements MobAbility<OriDoci> {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "doci_fire_blast");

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
        return 55;
    }

    @Override
    public int chargeTicks() {
        return 15;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<OriDoci> context) {
        return MobAbilityConditions.targetWithin(context, 3.0, 30.0)
                && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(MobAbilityContext<OriDoci> context) {
        context.level().playSound(
                null,
                context.mob().blockPosition(),
                SoundEvents.BLAZE_SHOOT,
                SoundSource.HOSTILE,
                0.8F,
                0.4F
        );
    }

    @Override
    public void tickCharge(MobAbilityContext<OriDoci> context, int chargeTick) {
        OriDoci doci = context.mob();
        LivingEntity target = context.target();

        if (target != null && target.isAlive()) {
            // Turning the head each charge tick also changes getLookAngle, so both the charge
            // flames below and the muzzle point in activate follow the target.
            doci.getLookControl().setLookAt(target, 40.0F, 40.0F);
        }

        Vec3 look = doci.getLookAngle();
        // Only the x and z of the unit look vector are used, so the offset shrinks when the head
        // is pitched. Looking 60 degrees down leaves a horizontal length of 0.5, which puts the
        // flames 0.375 blocks ahead instead of 0.75.
        double sx = doci.getX() + look.x * 0.75;
        double sy = doci.getEyeY() - 0.20;
        double sz = doci.getZ() + look.z * 0.75;

        context.level().sendParticles(
                ParticleTypes.FLAME,
                sx, sy, sz,
                3,
                0.10, 0.10, 0.10,
                0.015
        );

        // On every third charge tick (0, 3, 6, ...) soul-fire flames are added slightly closer in,
        // at 0.70.
        if ((chargeTick % 3) == 0) {
            context.level().sendParticles(
                    ParticleTypes.SOUL_FIRE_FLAME,
                    doci.getX() + look.x * 0.70,
                    doci.getEyeY() - 0.20,
                    doci.getZ() + look.z * 0.70,
                    2,
                    0.08, 0.08, 0.08,
                    0.01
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

        Vec3 look = doci.getLookAngle();
        // The muzzle sits 0.90 ahead, a little past the charge flames at 0.75.
        double sx = doci.getX() + look.x * 0.90;
        double sy = doci.getEyeY() - 0.20;
        double sz = doci.getZ() + look.z * 0.90;

        // The aim vector starts at the muzzle rather than the Doci's center, so the blast leaves
        // pointing straight at the target's eyes from where it appears.
        double dx = target.getX() - sx;
        double dy = target.getEyeY() - sy;
        double dz = target.getZ() - sz;

        PriorFireBlast blast = new PriorFireBlast(ModEntities.PRIOR_FIRE_BLAST.get(), context.level());
        blast.setOwner(doci);
        blast.setPos(sx, sy, sz);
        blast.shoot(dx, dy, dz, 1.65F, 0.0F);
        context.level().addFreshEntity(blast);

        context.level().playSound(
                null,
                doci.blockPosition(),
                SoundEvents.FIRECHARGE_USE,
                SoundSource.HOSTILE,
                1.25F,
                0.60F
        );
        context.level().sendParticles(
                ParticleTypes.FLAME,
                sx,
                sy,
                sz,
                20,
                0.20, 0.20, 0.20,
                0.05
        );
        context.level().sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                sx,
                sy,
                sz,
                12,
                0.15, 0.15, 0.15,
                0.035
        );

        // This is reached only on success; the FAILED path above returns before any projectile,
        // sound or cooldown.
        context.controller().setGlobalCooldownTicks(20);
        return AbilityUseResult.SUCCESS;
    }
}
