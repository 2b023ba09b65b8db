// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

// No path-finding: a move request becomes a straight-line target for the mob's MoveControl.
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable private Entity targetEntity;
    private double targetX, targetY, targetZ;
    private double speedModifier;
    private boolean active;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always returns true; Minecraft returns false when no path to the point is found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speedModifier = speed;
        this.active = true;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        this.targetEntity = entity;
        return true;
    }

    public void setSpeedModifier(double speed) { this.speedModifier = speed; }
    public boolean isDone() { return !active; }
    public boolean isInProgress() { return active; }

    public void stop() {
        active = false;
        targetEntity = null;
        mob.getMoveControl().stop();
    }

    public void tick() {
        if (!active) return;
        // Follows the entity's live position; Minecraft's path stays fixed until moveTo is called
        // again.
        if (targetEntity != null) {
            if (!targetEntity.isAlive() || targetEntity.level() != mob.level()) {
                stop();
                return;
            }
            targetX = targetEntity.getX();
            targetY = targetEntity.getY();
            targetZ = targetEntity.getZ();
        }
        double reach = Math.max(mob.getBbWidth(), 0.5) + (targetEntity != null ? targetEntity.getBbWidth() / 2.0 : 0.0);
        if (mob.distanceToSqr(targetX, targetY, targetZ) <= reach * reach) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(targetX, targetY, targetZ, speedModifier);
    }
}
