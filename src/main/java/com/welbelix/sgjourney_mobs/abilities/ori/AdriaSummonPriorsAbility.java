/*
 * Keeps up to two Ori priors around Adria. From phase two, if fewer than two living priors are
 * near her, she charges for 35 ticks with a horn blast and soul-fire particles. Then she spawns
 * priors until the count reaches two. canUse and activate both count through nearby, so any living
 * OriPrior in range counts toward the cap, whoever spawned it. Each new prior copies her current
 * target and, if she is a companion, is bound to her as a summon.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.entities.Adria;
import com.welbelix.sgjourney_mobs.entities.OriPrior;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MobSpawnType;

public final class AdriaSummonPriorsAbility implements MobAbility<Adria> {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "adria_summon_priors");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 250;
    }

    @Override
    public int cooldownTicks() {
        return 420;
    }

    @Override
    public int chargeTicks() {
        return 35;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<Adria> c) {
        // The count can change during the charge, so activate counts again instead of relying on
        // this check.
        return c.mob().getCombatPhase() >= 2
                && nearby(c.mob()) < 2;
    }

    @Override
    public void beginCharge(MobAbilityContext<Adria> c) {

        c.level().playSound(
                null,
                c.mob().blockPosition(),
                SoundEvents.RAID_HORN.value(),
                SoundSource.HOSTILE,
                0.8F,
                1.2F);
    }

    @Override
    public void tickCharge(
            MobAbilityContext<Adria> c,
            int tick) {

        Adria a = c.mob();

        // Particles appear only on even charge ticks, which halves the packets sent during the
        // charge.
        if (tick % 2 == 0) {

            c.level().sendParticles(
                    ParticleTypes.SOUL_FIRE_FLAME,
                    a.getX(),
                    a.getY() + 1.0,
                    a.getZ(),
                    12,
                    1.0,
                    0.6,
                    1.0,
                    0.05);
        }
    }

    @Override
    public AbilityUseResult activate(
            MobAbilityContext<Adria> c) {

        // finalizeSpawn and getCurrentDifficultyAt need the server level. Any other level makes
        // the ability fail.
        if (!(c.level() instanceof ServerLevel level))
            return AbilityUseResult.FAILED;

        Adria a = c.mob();

        int n = nearby(a);
        boolean any = false;

        // Top up to two living priors, placed on opposite sides of Adria.
        while (n < 2) {

            OriPrior p =
                    ModEntities.ORI_PRIOR.get().create(level);

            // A failed create stops the loop. Priors added earlier in this call stay in the world.
            if (p == null) break;

            // n is the number of priors counted so far, so the angle is 0 or 180 degrees. With
            // none present, the first prior goes 3 blocks toward +x and the second 3 blocks toward
            // -x. With one already present, the single new prior takes the -x spot wherever the
            // existing one stands.
            double angle =
                    Math.toRadians(n * 180.0);

            // containing rounds down to a block position, and moveTo re-centres on it with +0.5.
            // The height is Adria's own Y.
            BlockPos pos = BlockPos.containing(
                    a.getX() + Math.cos(angle) * 3.0,
                    a.getY(),
                    a.getZ() + Math.sin(angle) * 3.0);

            p.moveTo(
                    pos.getX() + 0.5,
                    pos.getY(),
                    pos.getZ() + 0.5,
                    a.getYRot(),
                    0.0F);

            p.finalizeSpawn(
                    level,
                    level.getCurrentDifficultyAt(pos),
                    MobSpawnType.EVENT,
                    null);

            // Only a companion Adria binds her summons to herself. Otherwise the priors spawn as
            // ordinary event mobs.
            if (CompanionMobData.isCompanion(a)) {

                CompanionMobData.activateSummon(p, a);

            }

            // If Adria has no target this passes null, and the prior spawns without one.
            p.setTarget(a.getTarget());

            // If the level rejects the entity the loop ends. any then records whether at least one
            // prior was actually added.
            if (!level.addFreshEntity(p)) break;

            level.sendParticles(
                    ParticleTypes.PORTAL,
                    p.getX(),
                    p.getY() + 1.0,
                    p.getZ(),
                    35,
                    0.4,
                    0.8,
                    0.4,
                    0.12);

            n++;
            any = true;
        }

        // FAILED is returned only when nothing spawned, and in that case no global cooldown is
        // set. A partial top-up still counts as SUCCESS.
        if (!any)
            return AbilityUseResult.FAILED;

        c.controller().setGlobalCooldownTicks(50);

        return AbilityUseResult.SUCCESS;
    }

    /**
     * Counts every living OriPrior in a box 32 blocks beyond Adria's hitbox on each axis, whoever
     * owns it. With n at 2 or more, activate spawns nothing.
     */
    private int nearby(Adria a) {

        return a.level().getEntitiesOfClass(
                        OriPrior.class,
                        a.getBoundingBox().inflate(32.0),
                        p -> p.isAlive())
                .size();
    }
}
