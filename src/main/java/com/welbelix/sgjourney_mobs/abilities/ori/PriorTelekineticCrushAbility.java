/*
 * Gives the OriPrior a charged crush attack. canUse requires ability tier 3, a visible target and
 * a pass of MobAbilityConditions.targetWithin with bounds 1.5 and 12.0. beginCharge plays a
 * wind-up sound, and tickCharge receives a tick counter on each charge tick: it holds the target
 * nearly still and spawns particles. activate then deals 8 damage, throws the target away from the
 * prior and sets a short global cooldown on the controller. tickCharge and activate both re-read
 * the target from the context, because it may have died or been cleared since canUse.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PriorTelekineticCrushAbility
        implements MobAbility<OriPrior> {
    /**
     * Registry key sgjourney_mobs:prior_telekinetic_crush, returned by id().
     */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath(
                    "sgjourney_mobs",
                    "prior_telekinetic_crush"
            );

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
        // At 20 game ticks per second, 120 ticks is six seconds between uses.
        return 120;
    }

    @Override
    public int chargeTicks() {
        // A 20-tick charge is a one-second wind-up before activate.
        return 20;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(
            MobAbilityContext<OriPrior> context
    ) {
        // The && chain short-circuits, so the tier check runs first and the range and visibility
        // checks are skipped for priors below tier 3.
        return context.mob()
                .hasAbilityTier(3)
                && MobAbilityConditions.targetWithin(context, 1.50D, 12.0D)
                && MobAbilityConditions.targetVisible(context);
    }

    @Override
    public void beginCharge(
            MobAbilityContext<OriPrior> context
    ) {
        // A null player argument sends the sound to every nearby player, the prior's own client
        // included; the 0.55 pitch lowers the beacon tone.
        context.level().playSound(
                null,
                context.mob().blockPosition(),
                SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE,
                0.80F,
                0.55F
        );
    }

    @Override
    public void tickCharge(
            MobAbilityContext<OriPrior> context,
            int chargeTick
    ) {
        OriPrior prior = context.mob();
        LivingEntity target = context.target();

        // A target that dies or is cleared mid-charge makes the tick a silent no-op; the charge is
        // not cancelled here, and activate does the real check.
        if (
                target == null
                        || !target.isAlive()
        ) {
            return;
        }

        // Turns the head toward the target by at most 30 degrees per tick on each axis.
        prior.getLookControl().setLookAt(
                target,
                30.0F,
                30.0F
        );

        // Example: a velocity of (0.4, -0.3, 0.2) becomes (0.1, 0.02, 0.05). Horizontal speed is
        // cut to a quarter each tick, and any falling speed is replaced by a 0.02 rise, while
        // faster upward motion is kept.
        Vec3 currentMovement = target.getDeltaMovement();

        // Hold the target in place and keep it slightly lifted while charging
        target.setDeltaMovement(
                currentMovement.x * 0.25D,
                Math.max(
                        currentMovement.y,
                        0.02D
                ),
                currentMovement.z * 0.25D
        );
        // hurtMarked makes the server send the new velocity to clients, which matters for players
        // whose movement the client controls.
        target.hurtMarked = true;

        // Enchant particles appear only on even ticks, halving the particle traffic.
        if (
                chargeTick % 2
                        == 0
        ) {
            context.level().sendParticles(
                    ParticleTypes.ENCHANT,
                    target.getX(),
                    target.getY() + 1.0D,
                    target.getZ(),
                    10,
                    0.40D,
                    0.65D,
                    0.40D,
                    0.08D
            );
        }

        // Portal particles appear only on ticks divisible by 5; on ticks such as 0 and 10 both
        // bursts run.
        if (
                chargeTick % 5
                        == 0
        ) {
            context.level().sendParticles(
                    ParticleTypes.PORTAL,
                    target.getX(),
                    target.getY() + 1.0D,
                    target.getZ(),
                    5,
                    0.25D,
                    0.45D,
                    0.25D,
                    0.03D
            );
        }
    }

    @Override
    public AbilityUseResult activate(
            MobAbilityContext<OriPrior> context
    ) {
        OriPrior prior = context.mob();
        LivingEntity target = context.target();

        // FAILED covers a target lost between the last charge tick and activation.
        if (
                target == null
                        || !target.isAlive()
        ) {
            return AbilityUseResult.FAILED;
        }

        // hurt returns false when the damage is refused, such as invulnerability or a fresh hit
        // cooldown; the knockback and effects below then never happen.
        boolean damaged = target.hurt(
                context.level()
                        .damageSources()
                        .mobAttack(prior),
                8.0F
        );

        if (!damaged) {
            return AbilityUseResult.FAILED;
        }

        // Offset from prior to target on all three axes; only its x and z feed the velocity below.
        Vec3 awayFromPrior =
                target.position()
                        .subtract(
                                prior.position()
                        );

        // Positions closer than 0.01 blocks give a near-zero vector whose direction is
        // meaningless, so the prior's look direction stands in.
        if (
                awayFromPrior.lengthSqr()
                        < 0.0001D
        ) {
            awayFromPrior =
                    prior.getLookAngle();
        }

        // Normalizing includes y, so height difference weakens the push: offset (3, 0, 4) becomes
        // (0.6, 0, 0.8), giving horizontal velocity (0.81, 1.08), while offset (0, 4, 3) becomes
        // (0, 0.8, 0.6), giving only 0.81 along z.
        awayFromPrior =
                awayFromPrior.normalize();

        // The whole velocity is replaced rather than added to, with a fixed 0.55 upward kick
        // whatever the target was doing.
        target.setDeltaMovement(
                awayFromPrior.x * 1.35D,
                0.55D,
                awayFromPrior.z * 1.35D
        );
        target.hurtMarked = true;

        context.level().playSound(
                null,
                target.blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE,
                0.85F,
                0.80F
        );

        context.level().sendParticles(
                ParticleTypes.POOF,
                target.getX(),
                target.getY() + 1.0D,
                target.getZ(),
                28,
                0.40D,
                0.65D,
                0.40D,
                0.16D
        );

        context.level().sendParticles(
                ParticleTypes.ENCHANT,
                target.getX(),
                target.getY() + 1.0D,
                target.getZ(),
                36,
                0.55D,
                0.80D,
                0.55D,
                0.22D
        );

        // Only a damaging hit reaches here, so a FAILED activation leaves the controller's global
        // cooldown unchanged.
        context.controller()
                .setGlobalCooldownTicks(30);

        return AbilityUseResult.SUCCESS;
    }
}
