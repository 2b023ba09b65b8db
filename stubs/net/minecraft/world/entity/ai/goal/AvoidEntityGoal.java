// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    protected final Class<T> avoidClass;
    protected final float maxDist;
    private final double walkSpeedModifier;
    private final double sprintSpeedModifier;
    @Nullable protected T toAvoid;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeedModifier, double sprintSpeedModifier) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
        this.walkSpeedModifier = walkSpeedModifier;
        this.sprintSpeedModifier = sprintSpeedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        double best = maxDist * maxDist;
        toAvoid = null;
        for (T candidate : mob.level().getEntitiesOfClass(avoidClass, mob.getBoundingBox().inflate(maxDist, 3.0, maxDist))) {
            if (!candidate.isAlive() || candidate instanceof Player player && (player.isCreative() || player.isSpectator())) continue;
            double d = mob.distanceToSqr(candidate);
            if (d <= best) {
                best = d;
                toAvoid = candidate;
            }
        }
        return toAvoid != null;
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    @Override
    public void start() {
        if (toAvoid == null) return;
        // Heads straight away for maxDist, unlike Minecraft, which picks a random position up to
        // 16 blocks away with DefaultRandomPos and fails canUse when none is found.
        Vec3 away = mob.position().subtract(toAvoid.position()).multiply(1.0, 0.0, 1.0);
        Vec3 dir = away.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();
        Vec3 dest = mob.position().add(dir.scale(maxDist));
        mob.getNavigation().moveTo(dest.x, dest.y, dest.z, walkSpeedModifier);
    }

    @Override
    public void stop() { toAvoid = null; }

    @Override
    public void tick() {
        if (toAvoid != null) mob.getNavigation().setSpeedModifier(mob.distanceToSqr(toAvoid) < 49.0 ? sprintSpeedModifier : walkSpeedModifier);
    }
}
