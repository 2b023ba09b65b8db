// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MoveTowardsTargetGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    private final float within;
    @Nullable private LivingEntity target;

    public MoveTowardsTargetGoal(PathfinderMob mob, double speedModifier, float within) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.within = within;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        target = mob.getTarget();
        return target != null && target.distanceToSqr(mob) <= within * within;
    }

    @Override
    public boolean canContinueToUse() {
        return target != null && target.isAlive() && !mob.getNavigation().isDone() && target.distanceToSqr(mob) < within * within;
    }

    @Override
    public void stop() { target = null; }

    /**
     * Heads straight for the target's current position, while Minecraft's canUse first picks a
     * random reachable spot toward the target and fails if it finds none.
     */
    @Override
    public void start() { if (target != null) mob.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), speedModifier); }
}
