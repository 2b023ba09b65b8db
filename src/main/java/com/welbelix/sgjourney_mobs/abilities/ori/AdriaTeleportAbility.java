/*
 * Moves Adria to a new spot around her target. canUse fires when the target is alive and either
 * too near, too far or out of sight. activate picks a random point on a circle around the target,
 * chooses a landing height and teleports her there, with portal particles at both ends and an
 * enderman sound, then sets a 20-tick global cooldown. The circle radius is 6, or 7 once
 * getCombatPhase() reaches 3, and the same radius bounds findFloor's vertical search.
 */
package com.welbelix.sgjourney_mobs.abilities.ori;

import com.welbelix.sgjourney_mobs.abilities.AbilityUseResult;
import com.welbelix.sgjourney_mobs.abilities.MobAbility;
import com.welbelix.sgjourney_mobs.abilities.MobAbilityContext;
import com.welbelix.sgjourney_mobs.entities.Adria;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class AdriaTeleportAbility implements MobAbility<Adria> {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", "adria_teleport");

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public int priority() {
        return 210;
    }

    @Override
    public int cooldownTicks() {
        return 120;
    }

    @Override
    public int chargeTicks() {
        return 8;
    }

    @Override
    public boolean stopsMovement() {
        return true;
    }

    @Override
    public boolean canUse(MobAbilityContext<Adria> context) {
        LivingEntity target = context.target();
        if (target == null || !target.isAlive()) {
            return false;
        }

        Adria adria = context.mob();
        double distance = adria.distanceTo(target);
        // Outside phase 3, a visible target between 5 and 20 blocks away gives false, while one at
        // 3 or 25 blocks gives true.
        boolean closeOrFar = distance < 5.0 || distance > 20.0;

        // Phase 3: only reposition when far away or out of sight
        if (adria.getCombatPhase() >= 3) {
            // In phase 3 nearness no longer counts: a visible target 3 or 21 blocks away gives
            // false, and one 23 blocks away gives true.
            return distance > 22.0 || !adria.hasLineOfSight(target);
        }

        return closeOrFar || !adria.hasLineOfSight(target);
    }

    @Override
    public AbilityUseResult activate(MobAbilityContext<Adria> context) {
        Adria adria = context.mob();
        LivingEntity target = context.target();
        if (target == null || !target.isAlive()) {
            return AbilityUseResult.FAILED;
        }

        // This burst marks the old position; the matching burst after teleportTo is drawn at the
        // new one.
        context.level().sendParticles(ParticleTypes.PORTAL,
                adria.getX(), adria.getY() + 1.0, adria.getZ(),
                45, 0.5, 0.9, 0.5, 0.15);

        double ang = context.level().getRandom().nextDouble() * Math.PI * 2.0;

        // Phase 3 lands farther from the target
        double radius = (adria.getCombatPhase() >= 3) ? 7.0 : 6.0;

        double tx = target.getX() + Math.cos(ang) * radius;
        double tz = target.getZ() + Math.sin(ang) * radius;
        // containing floors the coordinates, so pos is the block column holding the chosen point
        // and pos.getY() is the floored target Y.
        BlockPos pos = BlockPos.containing(tx, target.getY(), tz);

        // The landing Y is the top of this column's heightmap, ignoring leaves, when that lies
        // near the target's Y; otherwise the nearest open floor around the target's Y, if any.
        int y = context.level().getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getX(), pos.getZ()
        );
        // Example: the target is at Y 64 next to a column whose top is at 90. They differ by 26,
        // more than 6, so findFloor scans Y 58 to 70 instead. If that scan finds nothing, the
        // heightmap value is kept.
        if (Math.abs(y - pos.getY()) > radius) {
            int floor = findFloor(context.level(), pos, (int) radius);
            if (floor != Integer.MIN_VALUE) {
                y = floor;
            }
        }

        // Adding 0.5 centers her in the block column.
        adria.teleportTo(pos.getX() + 0.5, y, pos.getZ() + 0.5);
        // Drops any path computed from her position before the jump.
        adria.getNavigation().stop();

        context.level().playSound(null, adria.blockPosition(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE,
                1.0f, 1.15f);

        context.level().sendParticles(ParticleTypes.PORTAL,
                adria.getX(), adria.getY() + 1.0, adria.getZ(),
                45, 0.5, 0.9, 0.5, 0.15);

        // short global cooldown after teleporting
        context.controller().setGlobalCooldownTicks(20);

        return AbilityUseResult.SUCCESS;
    }

    /**
     * Tries offsets 0, +1, -1, +2, -2 and so on out to range. It returns the first Y whose block
     * below has a sturdy top face while that block and the one above it have no collision, which
     * means two free blocks over solid ground. Integer.MIN_VALUE means no such Y was found.
     */
    private static int findFloor(Level level, BlockPos pos, int range) {
        for (int dy = 0; dy <= range; dy++) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                BlockPos p = pos.above(dy * sign);
                BlockPos below = p.below();
                if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                        && level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                        && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()) {
                    return p.getY();
                }
            }
        }
        return Integer.MIN_VALUE;
    }
}
