/*
 * Defines Ra's summon, usable while fewer than two living bird guards are near Ra, or from phase 2
 * fewer than two dog guards. After a 35-tick charge it spawns guards on a ring around Ra until
 * each kind reaches its cap or a spawn fails. New guards take Ra's target, and when Ra is a
 * companion they are set up as its summons. canUse and activate both require a server level.
 */
package com.welbelix.sgjourney_mobs.abilities.goauld;

import com.welbelix.sgjourney_mobs.ModEntities;
import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.entities.BirdGuard;
import com.welbelix.sgjourney_mobs.entities.DogGuard;
import com.welbelix.sgjourney_mobs.entities.SystemLordRa;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

public final class RaSummonGuardsAbility implements MobAbility<SystemLordRa> {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "ra_summon_guards");

    private static final int MAX_BIRD_GUARDS = 2;
    private static final int MAX_DOG_GUARDS = 2;
    /**
     * Counts reach this many blocks past Ra's bounding box and include every living guard of the
     * type, not only Ra's own.
     */
    private static final double COUNT_RANGE = 32.0;

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 240;
    }

    @Override
    public int priority(MobAbilityContext<SystemLordRa> context) {
        SystemLordRa ra = context.mob();
        int nearby = nearbyBirdGuards(ra) + nearbyDogGuards(ra);
        int score = priority();

        if (nearby == 0) {
            score += 250;
        }

        if (ra.getHealth() < ra.getMaxHealth() * 0.60F) {
            score += 100;
        }

        return score;
    }

    @Override
    public int cooldownTicks() {
        return 360;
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
    public boolean canUse(MobAbilityContext<SystemLordRa> context) {
        SystemLordRa ra = context.mob();

        if (!(context.level() instanceof ServerLevel)) {
            return false;
        }

        boolean needsBirds = nearbyBirdGuards(ra) < MAX_BIRD_GUARDS;
        // Dogs count only from phase 2, so in phase 1 two birds nearby make the ability unusable.
        boolean needsDogs = ra.getCombatPhase() >= 2 && nearbyDogGuards(ra) < MAX_DOG_GUARDS;

        return needsBirds || needsDogs;
    }

    @Override
    public void beginCharge(MobAbilityContext<SystemLordRa> context) {
        context.level().playSound(null, context.mob().blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 1.0F, 0.85F);
    }

    @Override
    public void tickCharge(MobAbilityContext<SystemLordRa> context, int chargeTick) {
        SystemLordRa ra = context.mob();

        if (chargeTick % 3 == 0) {
            context.level().sendParticles(ParticleTypes.PORTAL, ra.getX(), ra.getY() + 1.0, ra.getZ(), 12, 1.0, 0.5, 1.0, 0.05);
        }
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<SystemLordRa> context) {
        if (!(context.level() instanceof ServerLevel serverLevel)) {
            return AbilityUseResult.FAILED;
        }

        SystemLordRa ra = context.mob();
        boolean spawnedAny = false;

        // Spawning starts from the current count, so with one bird present, one more is made and
        // it takes slot 1.
        int birdCount = nearbyBirdGuards(ra);

        while (birdCount < MAX_BIRD_GUARDS) {
            BirdGuard bird = ModEntities.BIRD_GUARD.get().create(serverLevel);

            // Both failure checks end the loop, since without them the count would not rise and
            // the loop could repeat forever.
            if (bird == null) {
                break;
            }

            if (!placeAndFinalizeGuard(bird, ra, serverLevel, birdCount)) {
                break;
            }

            bird.setTarget(ra.getTarget());
            birdCount++;
            spawnedAny = true;
        }

        if (ra.getCombatPhase() >= 2) {
            int dogCount = nearbyDogGuards(ra);

            while (dogCount < MAX_DOG_GUARDS) {
                DogGuard dog = ModEntities.DOG_GUARD.get().create(serverLevel);

                if (dog == null) {
                    break;
                }

                // Offset the index so dogs take the slots opposite the birds.
                if (!placeAndFinalizeGuard(dog, ra, serverLevel, dogCount + 2)) {
                    break;
                }

                dog.setTarget(ra.getTarget());
                dogCount++;
                spawnedAny = true;
            }
        }

        // Returning FAILED when nothing spawned skips the sound and the global cooldown.
        if (!spawnedAny) {
            return AbilityUseResult.FAILED;
        }

        serverLevel.playSound(null, ra.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 1.0F, 0.75F);
        context.controller().setGlobalCooldownTicks(50);

        return AbilityUseResult.SUCCESS;
    }

    private boolean placeAndFinalizeGuard(Mob guard, SystemLordRa ra, ServerLevel level, int index) {
        // Slots are 90 degrees apart at radius 3: slot 0 is +3 on x, 1 is +3 on z, 2 is -3 on x
        // and 3 is -3 on z. Coordinates are rounded to whole blocks.
        double angle = Math.toRadians(index * 90.0);
        int x = (int) Math.round(ra.getX() + Math.cos(angle) * 3.0);
        int z = (int) Math.round(ra.getZ() + Math.sin(angle) * 3.0);
        // The spawn keeps Ra's block Y and is centered on the chosen block.
        BlockPos spawnPos = new BlockPos(x, ra.blockPosition().getY(), z);

        guard.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, ra.getYRot(), 0.0F);
        // Finalized before being added, with EVENT as the spawn type and the difficulty at the
        // spawn block.
        guard.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.EVENT, null);

        if (CompanionMobData.isCompanion(ra)) {
            CompanionMobData.activateSummon(guard, ra);
        }

        // A false result makes the caller stop spawning that kind.
        return level.addFreshEntity(guard);
    }

    private int nearbyBirdGuards(SystemLordRa ra) {
        return ra.level().getEntitiesOfClass(BirdGuard.class, ra.getBoundingBox().inflate(COUNT_RANGE), guard -> guard.isAlive()).size();
    }

    private int nearbyDogGuards(SystemLordRa ra) {
        return ra.level().getEntitiesOfClass(DogGuard.class, ra.getBoundingBox().inflate(COUNT_RANGE), guard -> guard.isAlive()).size();
    }
}
