/*
 * Gives Ori troopers raid targeting that applies only while OriFaction.isHostileOri reports this
 * trooper as hostile. A priority-0 target goal and a server-side scan every 10 ticks both pick
 * targets through isRaidEnemy: survival-mode players, tame companions, mobs flagged by
 * CompanionMobData, and tamed animals that OriFaction does not count as allied. The same alliance
 * check feeds canAttack and isAlliedTo. When the trooper is not a raid unit, attack rules fall
 * back to CompanionEntity.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.companion.CompanionMobData;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class OriTrooper extends CompanionEntity {

    protected OriTrooper(EntityType<? extends OriTrooper> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // The true argument makes the goal require line of sight, and isRaidEnemy filters
        // candidates, so this goal picks nothing while the trooper is not a raid unit.
        this.targetSelector.addGoal(0, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true, this::isRaidEnemy));
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        if (this.isRaidUnit()) {
            // A raid unit needs all three checks to pass, so it never attacks allies even if the
            // superclass would allow it.
            return this.isRaidEnemy(target) && !OriFaction.areAllied(this, target) && super.canAttack(target);
        }
        return super.canAttack(target);
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        if (OriFaction.areAllied(this, entity)) return true;
        return super.isAlliedTo(entity);
    }

    @Override
    public void tick() {
        super.tick();
        // The scan runs once every 10 ticks (tickCount 10, 20, 30…), only on the server and only
        // for raid units.
        if (!this.level().isClientSide && this.tickCount % 10 == 0 && this.isRaidUnit()) {
            Player nearest = this.level().getNearestPlayer(
                    this.getX(), this.getY(), this.getZ(),
                    64.0D,
                    entity -> entity instanceof Player player && this.isRaidEnemy(player)
            );
            if (nearest != null) {
                this.setTarget(nearest);
            } else if (!isRaidEnemy(this.getTarget())) {
                this.setTarget(null);
            }
        }
    }

    private boolean isRaidUnit() {
        return OriFaction.isHostileOri(this);
    }

    private boolean isRaidEnemy(LivingEntity target) {
        // Cheap rejections come first, so a null, dead or self target never reaches the alliance
        // or type checks.
        if (target == null || !this.isRaidUnit() || target == this || !target.isAlive()) return false;
        if (OriFaction.areAllied(this, target)) return false;
        if (target instanceof Player player) return !player.isCreative() && !player.isSpectator();
        if (target instanceof CompanionEntity companion) return companion.isTame();
        // A mob flagged by CompanionMobData counts whether or not it is tamed, unlike the
        // TamableAnimal case below.
        if (target instanceof Mob mob && CompanionMobData.isCompanion(mob)) return true;
        if (target instanceof TamableAnimal tamable) return tamable.isTame();
        return false;
    }
}
