/*
 * A ranged-attack goal for a mob that is both a PathfinderMob and a RangedAttackMob. It is usable
 * only while the mob has a living target and holds a StaffWeaponItem. It runs every tick, tracking
 * net sight time and facing the target. Outside the melee radius it re-paths every 1 to 2 seconds,
 * and inside it stops. After at least 5 net ticks of sight, and while a held staff still has
 * fluid, it counts attackDelay down and then calls performRangedAttack. stop never resets
 * attackDelay, so a partly counted delay carries into the next engagement.
 */
package com.welbelix.sgjourney_mobs.entities.goals;

import java.util.EnumSet;

import net.minecraft.util.TimeUtil;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.Item;
import net.povstalec.sgjourney.common.items.StaffWeaponItem;

public class KullStaffWeaponAttackGoal<T extends PathfinderMob & RangedAttackMob> extends Goal 
{
	/**
	 * The count falls only on ticks that meet every firing condition. A shot therefore comes on
	 * the 41st qualifying tick: 40 decrements bring it to 0, and the next qualifying tick fires.
	 */
	public static final int ATTACK_DELAY = 40;
	/**
	 * rangeOfSeconds converts to ticks, so each re-path waits 20 to 40 ticks.
	 */
	public static final UniformInt PATHFINDING_DELAY_RANGE = TimeUtil.rangeOfSeconds(1, 2);
	
    protected final T mob;
    protected final double speedModifier;
    protected final float meleeAttackRadiusSqr;
    /**
     * A net counter that can go negative: after 10 unseen ticks it sits at -10, and 15 seen ticks
     * are then needed to reach the 5 required to shoot.
     */
    protected int seeTime;
    protected int attackDelay;
    /**
     * Starts at 0, so the first tick out of melee range drops it below zero and paths at once.
     */
    protected int updatePathDelay;

    public KullStaffWeaponAttackGoal(T mob, double speedModifier, float meleeRadius) 
    {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.meleeAttackRadiusSqr = meleeRadius * meleeRadius;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        // Set once here and not in start or stop, so the first shot after spawning waits a full 40
        // qualifying ticks.
        this.attackDelay = ATTACK_DELAY;
    }

    public boolean canUse() 
    {
        return this.isValidTarget() && this.isHoldingStaffWeapon();
    }

    public boolean canContinueToUse() 
    {
        return this.isValidTarget() && this.isHoldingStaffWeapon();
    }

    private boolean isValidTarget() 
    {
        return this.mob.getTarget() != null && this.mob.getTarget().isAlive();
    }

    private boolean isHoldingStaffWeapon() 
    {
        // isHolding checks both hands, so a staff in the off hand also enables the goal.
        return this.mob.isHolding(stack -> stack.getItem() instanceof StaffWeaponItem);
    }

    /**
     * True if a staff in either hand has a fluid amount above zero; an empty staff keeps the goal
     * running but blocks firing.
     */
    private boolean staffWeaponCanFire()
    {
        return this.mob.isHolding(itemStack -> 
        {
        	Item item = itemStack.getItem();
        	
        	if(item instanceof StaffWeaponItem staffWeapon)
        		return staffWeapon.getFluidAmount(itemStack) > 0;
        	
        	return false;
        });
    }

    public void stop() 
    {
        this.mob.setAggressive(false);
        this.seeTime = 0;

        // Ends any item use still in progress so the mob does not keep holding it after the fight.
        if (this.mob.isUsingItem()) 
        {
            this.mob.stopUsingItem();
        }
    }

    public boolean requiresUpdateEveryTick() 
    {
        return true;
    }

    public void tick() 
    {
        LivingEntity livingentity = this.mob.getTarget();
        
        if (livingentity == null) 
            return;
        
        double distanceSqr = this.mob.distanceToSqr(livingentity);
        boolean hasLineOfSight = this.mob.getSensing().hasLineOfSight(livingentity);
        
        if (hasLineOfSight) 
            this.seeTime++;
        else 
            this.seeTime--;

        this.mob.getLookControl().setLookAt(livingentity, 30.0F, 30.0F);
        // Unlike sight-gated firing, the aggressive pose is set every tick whether or not the
        // target is visible.
        this.mob.setAggressive(true);
        
        //Navigation
        if (distanceSqr > this.meleeAttackRadiusSqr)                 //If target is too far away
        {
            this.updatePathDelay--;
            
            if (this.updatePathDelay <= 0) 
            {
                this.mob.getNavigation().moveTo(livingentity, this.speedModifier);
                this.updatePathDelay = PATHFINDING_DELAY_RANGE.sample(this.mob.getRandom());
            }
        } 
        else 
            this.mob.getNavigation().stop(); 						//If target is within melee range
       
        //Shooting
        if(hasLineOfSight && this.seeTime >= 5 && staffWeaponCanFire())
        {
        	if(this.attackDelay > 0)
        		this.attackDelay--;
        	else
        	{
        		this.mob.performRangedAttack(livingentity, 1.0F);
        		this.attackDelay = ATTACK_DELAY;
        	}
        }
        
    }
    
}
