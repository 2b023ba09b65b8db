package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.render.obj.IObjEquipmentUser;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjEntityEquipment;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjEquipmentSet;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjWeaponDefinitions;
import com.welbelix.sgjourney_mobs.entities.ai.P90AttackGoal;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;

/**
 * SG-1's P90 companion. She fights at range with P90AttackGoal instead of the inherited melee
 * goal, and the renderer draws the P90 from getObjEquipment.
 */
public class SamanthaCarter extends CompanionEntity implements IObjEquipmentUser {
    /**
     * No armor pieces, only the P90. It is drawn whether or not she is firing; isAggressive only
     * changes the arm pose.
     */
    private static final ObjEquipmentSet P90_SET =
            new ObjEquipmentSet("samantha_carter", List.of(), List.of(ObjWeaponDefinitions.P90));
    /**
     * Stays outside 12 blocks of the target while it can see it.
     */
    private static final double PREFERRED_RANGE = 12.0D;
    /**
     * One shot every 10 ticks, two a second. With the 4 mob damage of P90Item that is about the
     * damage per second of Jack O'Neill's melee.
     */
    private static final int FIRE_INTERVAL_TICKS = 10;

    private final ObjEntityEquipment objEquipment = ObjEntityEquipment.fromSet(P90_SET);

    public SamanthaCarter(EntityType<? extends SamanthaCarter> type, Level level) {
        super(type, level);
    }

    @Override
    public ObjEntityEquipment getObjEquipment() {
        return objEquipment;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // The P90 takes the melee goal's place at priority 2, so sitting (1) still outranks it and
        // following (3) waits while she has a target.
        this.goalSelector.removeAllGoals(goal -> goal instanceof MeleeAttackGoal);
        this.goalSelector.addGoal(2, new P90AttackGoal(this, 1.1D, PREFERRED_RANGE, FIRE_INTERVAL_TICKS));
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Follow range 48 matches the P90's reach, so she can pick targets she is able to hit.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 44.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.31D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D)
                .add(Attributes.ARMOR, 5.0D)
                .add(Attributes.FOLLOW_RANGE, 48.0D);
    }
}
