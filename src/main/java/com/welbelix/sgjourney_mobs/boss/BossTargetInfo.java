/*
 * Keeps a snapshot of facts about a boss mob's current target, refreshed each time update is
 * called with the boss and read through plain getters. A missing or dead target resets every field
 * to its neutral value. Otherwise distance, line of sight, health ratio and several derived flags
 * are recomputed. The target's health is carried from one call to the next so a rise between calls
 * can be flagged as healing.
 */
package com.welbelix.sgjourney_mobs.boss;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

public final class BossTargetInfo
{
    private LivingEntity target;
    private double distance = Double.MAX_VALUE;
    private boolean visible;
    private float healthPercent;
    private boolean inMeleeRange;
    private boolean lowHealth;
    private boolean airborne;
    private boolean usingRangedWeapon;
    private boolean healing;
    private boolean behindCover;
    private float previousHealth = -1;

    public void update(Mob boss)
    {
        LivingEntity newTarget = boss.getTarget();

        if (newTarget == null || !newTarget.isAlive())
        {
            clear();
            return;
        }

        // Switching to a different target re-seeds the health baseline with that target's own
        // health, so healing cannot fire by comparing against the previous target and stays false
        // on this first call.
        if (newTarget != target)
        {
            previousHealth = newTarget.getHealth();
        }

        target = newTarget;
        distance = boss.distanceTo(target);
        visible = boss.hasLineOfSight(target);
        // Zero max health gives 0 instead of dividing by zero. For example, 6 of 20 health is 0.3,
        // which is not lowHealth because the test below is strictly under 0.30.
        healthPercent = target.getMaxHealth() <= 0.0F ? 0.0F : target.getHealth() / target.getMaxHealth();
        inMeleeRange = distance < 3.25D;
        lowHealth = healthPercent < 0.30F;
        // Counts as airborne only when off the ground and not falling faster than 0.25 per tick,
        // so rising or slow-falling targets qualify and fast falls do not.
        airborne = !target.onGround() && target.getDeltaMovement().y > -0.25D;
        usingRangedWeapon = isUsingRangedWeapon(target);
        // Needs a gain of more than 0.25 since the last call: 10 to 10.5 counts, 10 to 10.2 does
        // not. A negative baseline means no earlier reading.
        healing = previousHealth >= 0.0F && target.getHealth() > previousHealth + 0.25F;
        // True only when the target is within the boss's follow range yet out of sight.
        behindCover = distance <= boss.getAttributeValue(Attributes.FOLLOW_RANGE) && !visible;
        // Stored after the healing check so the next call compares against this call's health.
        previousHealth = target.getHealth();
    }

    /**
     * Only players are checked, and only for holding a bow or crossbow in either hand, whether or
     * not it is being drawn.
     */
    private boolean isUsingRangedWeapon(LivingEntity entity)
    {
        if (entity instanceof Player player)
        {
            ItemStack mainHand = player.getMainHandItem();
            ItemStack offHand = player.getOffhandItem();
            return mainHand.getItem() instanceof BowItem
                    || mainHand.getItem() instanceof CrossbowItem
                    || offHand.getItem() instanceof BowItem
                    || offHand.getItem() instanceof CrossbowItem;
        }

        return false;
    }

    private void clear()
    {
        target = null;
        distance = Double.MAX_VALUE;
        visible = false;
        healthPercent = 0.0F;
        inMeleeRange = false;
        lowHealth = false;
        airborne = false;
        usingRangedWeapon = false;
        healing = false;
        behindCover = false;
        // The -1 sentinel makes the healing check skip until a new baseline is read.
        previousHealth = -1;
    }

    public LivingEntity target()
    {
        return target;
    }

    public double distance()
    {
        return distance;
    }

    public boolean visible()
    {
        return visible;
    }

    public float healthPercent()
    {
        return healthPercent;
    }

    public boolean inMeleeRange()
    {
        return inMeleeRange;
    }

    public boolean lowHealth()
    {
        return lowHealth;
    }

    public boolean airborne()
    {
        return airborne;
    }

    public boolean usingRangedWeapon()
    {
        return usingRangedWeapon;
    }

    public boolean healing()
    {
        return healing;
    }

    public boolean behindCover()
    {
        return behindCover;
    }
}
