/*
 * Gives Adria an aimed volley of PriorFireBlast projectiles. It is allowed when
 * MobAbilityConditions accepts the target with range bounds 3.0 and 36.0 and the target is
 * visible. During a 12-tick charge she turns toward the target and emits flames in front of her
 * face. On release she fires a sideways fan of shots at the target's eyes. The shot count,
 * projectile speed and the global cooldown she sets all depend on her combat phase.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityConditions;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.entities.Adria;
import com.welbelix.sgjourney_mobs.entities.projectiles.PriorFireBlast;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class AdriaFireBlastAbility implements MobAbility<Adria> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "adria_fire_blast");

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
        return 12;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<Adria> c) {
        return MobAbilityConditions.targetWithin(c, 3.0, 36.0)
                && MobAbilityConditions.targetVisible(c);
    }

    @Override
    public void beginCharge(MobAbilityContext<Adria> c) {
        c.level().playSound(null, c.mob().blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.0F, 0.7F);
    }

    @Override
    public void tickCharge(MobAbilityContext<Adria> c, int tick) {
        Adria a = c.mob();
        LivingEntity t = c.target();
        // She re-aims every charge tick, so getLookAngle, which the flames here and the spawn
        // points in activate use, tracks a moving target. With no living target she keeps her last
        // facing.
        if (t != null && t.isAlive()) a.getLookControl().setLookAt(t, 50.0F, 50.0F);
        Vec3 look = a.getLookAngle();
        c.level().sendParticles(ParticleTypes.FLAME, a.getX() + look.x * 0.8, a.getEyeY() - 0.15,
                a.getZ() + look.z * 0.8, 5, 0.12, 0.12, 0.12, 0.025);
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<Adria> c) {
        Adria a = c.mob(); LivingEntity t = c.target();
        if (t == null || !t.isAlive()) return AbilityUseResult.FAILED;
        // Sets the shot count: 5 from phase three up, 3 in phase two, and 1 for every other phase.
        int shots = a.getCombatPhase() >= 3 ? 5 : a.getCombatPhase() == 2 ? 3 : 1;
        for (int i = 0; i < shots; i++) {
            Vec3 look = a.getLookAngle();
            // Each shot spawns 0.9 blocks ahead along her horizontal look, just below eye height.
            // A later shot sits 0.025 higher than the one before.
            double x = a.getX() + look.x * 0.9, y = a.getEyeY() - 0.15 + i * 0.025, z = a.getZ() + look.z * 0.9;
            // The offsets are centred on zero. With 5 shots they are -0.18, -0.09, 0, 0.09 and
            // 0.18. Each is applied across the horizontal aim, so the fan spreads sideways
            // whichever way she faces. Each shot also starts 0.025 higher than
            // the one before.
            double spread = (i - (shots - 1) / 2.0) * 0.09;
            // dx and dz run from this shot's spawn point to the target, and h is their horizontal
            // length. h has a floor of 1.0E-4, so the division below never hits zero when the
            // target stands directly above her.
            double dx = t.getX() - x, dz = t.getZ() - z, h = Math.max(Math.sqrt(dx * dx + dz * dz), 1.0E-4);
            PriorFireBlast p = new PriorFireBlast(ModEntities.PRIOR_FIRE_BLAST.get(), c.level());
            p.setOwner(a); p.setPos(x, y, z);
            // (dz/h, -dx/h) is a unit vector at right angles to the aim, so the spread moves the
            // shot sideways. The offset is added to an aim vector that is not normalised, so the
            // fan narrows with distance. Example: a target 10 blocks along +x gives dx=10, dz=0
            // and h=10, and the outer 5-shot spread of 0.18 turns the aim only about 1 degree.
            // Speed is 2.05 from phase three and 1.8 otherwise, with zero inaccuracy.
            p.shoot(dx + dz / h * spread, t.getEyeY() - y, dz - dx / h * spread,
                    a.getCombatPhase() >= 3 ? 2.05F : 1.8F, 0.0F);
            c.level().addFreshEntity(p);
        }
        c.level().playSound(null, a.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.25F, 0.8F);
        // The shared cooldown is 12 ticks from phase three and 20 otherwise, so later phases can
        // chain the next ability sooner.
        c.controller().setGlobalCooldownTicks(a.getCombatPhase() >= 3 ? 12 : 20);
        return AbilityUseResult.SUCCESS;
    }
}
