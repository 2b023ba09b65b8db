// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.entities.goals;

import java.util.Comparator;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.player.Player;

// Targets whoever last hurt this mob, otherwise the nearest attackable entity of the given class.
public class NearestThreatGoal extends TargetGoal {
    protected final Class<? extends LivingEntity> targetType;
    protected LivingEntity target;

    public NearestThreatGoal(Mob mob, Class<? extends LivingEntity> targetType, boolean mustSee) {
        super(mob, mustSee);
        this.targetType = targetType;
    }

    private boolean valid(LivingEntity entity) {
        return entity != null && entity.isAlive() && targetType.isInstance(entity) && mob.canAttack(entity)
                && !(entity instanceof Player player && (player.isCreative() || player.isSpectator()))
                && (!mustSee || mob.getSensing().hasLineOfSight(entity));
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        if (valid(attacker)) {
            target = attacker;
            return true;
        }
        double range = getFollowDistance();
        target = mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4.0, range), this::valid).stream()
                .map(LivingEntity.class::cast)
                .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return target != null;
    }

    @Override
    public void start() {
        mob.setTarget(target);
        super.start();
    }
}
