/*
 * Defines a larger Jaffa variant that uses the Kull OBJ equipment set, gets a Kull helmet at spawn
 * and targets players. performStaffWeaponAttack fires a volley of one to three plasma blasts. Each
 * blast spends liquid naquadah from the staff item in hand. It starts from a hand point worked out
 * from the entity's yaw and is aimed at the lower third of the target. The attribute builder
 * raises health, damage and speed above the Jaffa base.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.client.render.obj.IObjEquipmentUser;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjEntityEquipment;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjEquipmentSets;
import com.welbelix.sgjourney_mobs.entities.goals.KullStaffWeaponAttackGoal;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.povstalec.sgjourney.common.entities.Jaffa;
import net.povstalec.sgjourney.common.entities.PlasmaProjectile;
import net.povstalec.sgjourney.common.entities.goals.NearestThreatGoal;
import net.povstalec.sgjourney.common.init.EntityInit;
import net.povstalec.sgjourney.common.init.SoundInit;
import net.povstalec.sgjourney.common.items.StaffWeaponItem;

public class KullWarrior extends Jaffa implements IObjEquipmentUser {

    /**
     * Each warrior gets its own equipment built from the Kull set, and getObjEquipment returns
     * this same instance for the IObjEquipmentUser contract.
     */
    private final ObjEntityEquipment objEquipment = ObjEntityEquipment.fromSet(ObjEquipmentSets.KULL);

    public KullWarrior(EntityType<? extends KullWarrior> type, Level level) {
        super(type, level);
    }

    @Override
    public ObjEntityEquipment getObjEquipment() {
        return objEquipment;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();

        // Lower priority numbers win when goals compete for the same control flags, so this attack
        // goal sits at the top priority.
        this.goalSelector.addGoal(1, new KullStaffWeaponAttackGoal<>(this, 1.0D, 3.0F));
        // The threat-based player target at priority 1 is tried before the plain nearest-player
        // target at priority 2.
        this.targetSelector.addGoal(1, new NearestThreatGoal(this, Player.class, true));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    protected void setupHelmet() {
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.KULL_HELMET.get()));
    }

    protected void setupArmor() {
    }

    protected void performStaffWeaponAttack(LivingEntity target, float damageMultiplier) {
        // The first blast is always attempted. The two extra rolls are independent, at 65% and
        // 35%, so a volley has 1 to 3 blasts and 2 on average. Each call checks fuel on its own,
        // so a volley stops short when naquadah runs out.
        fireKullHandBlast(target);

        if (this.getRandom().nextFloat() < 0.65F) {
            fireKullHandBlast(target);
        }
        if (this.getRandom().nextFloat() < 0.35F) {
            fireKullHandBlast(target);
        }
    }

    private void fireKullHandBlast(LivingEntity target) {
        // This picks whichever hand holds a StaffWeaponItem. If neither hand does, the stack it
        // returns fails the instanceof check below and nothing fires.
        ItemStack itemstack = this.getItemInHand(ProjectileUtil.getWeaponHoldingHand(this, item -> item instanceof StaffWeaponItem));
        Item kullItem = itemstack.getItem();

        // A blast only happens when a staff item is held and tryDepleteLiquidNaquadah reports
        // success. Otherwise the method returns before any projectile, sound or spawn.
        if (!(kullItem instanceof StaffWeaponItem staffWeaponItem) || !staffWeaponItem.tryDepleteLiquidNaquadah(itemstack)) {
            return;
        }

        PlasmaProjectile plasmaProjectile = new PlasmaProjectile(EntityInit.JAFFA_PLASMA.get(), this,
                this.level(), staffWeaponItem.getExplosionPower(itemstack));

        // Yaw 0 faces +Z, so forward is (-sin, cos) and the side vector is (cos, sin). For
        // example, yaw 0 gives forward (0, 1) and side (1, 0), which places the muzzle 0.35 along
        // +X, 0.45 along +Z and 0.35 below eye height.
        double yawRad = Math.toRadians(this.getYRot());
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        double sideX = Math.cos(yawRad);
        double sideZ = Math.sin(yawRad);

        double handX = this.getX() + sideX * 0.35D + forwardX * 0.45D;
        double handY = this.getEyeY() - 0.35D;
        double handZ = this.getZ() + sideZ * 0.35D + forwardZ * 0.45D;
        plasmaProjectile.setPos(handX, handY, handZ);

        double targetX = target.getX() - handX;
        // This aims at one third of the target's height instead of at its feet.
        double targetY = target.getY(0.3333333333333333D) - handY;
        double targetZ = target.getZ() - handZ;
        // This is the horizontal distance to the target, and the aim is raised by one eighth of
        // it. A target 16 blocks away gets a direction 2 blocks above its aim point.
        double gravComp = Math.sqrt(targetX * targetX + targetZ * targetZ);

        // Speed is 1.6. Spread is 14 minus 4 per difficulty id: 14 on peaceful, 10 on easy, 6 on
        // normal and 2 on hard, so shots tighten as difficulty rises.
        plasmaProjectile.shoot(targetX, targetY + gravComp * 0.125D, targetZ,
                1.6F, (14 - this.level().getDifficulty().getId() * 4));

        this.playSound((SoundEvent) SoundInit.MATOK_FIRE.get(), 0.25F, 1.0F);
        this.level().addFreshEntity(plasmaProjectile);
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                        @Nullable SpawnGroupData spawnGroupData) {
        // The parent's spawn result is returned unchanged. The helmet is set only after this call,
        // so it replaces any head item placed during the parent's setup.
        SpawnGroupData livingData = super.finalizeSpawn(level, difficulty, reason, spawnGroupData);

        this.setupHelmet();
        this.setupArmor();

        return livingData;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The builder starts from the Jaffa attribute set, so any attribute not listed here keeps
        // the Jaffa value.
        return Jaffa.createAttributes()
                .add(Attributes.MAX_HEALTH, 60.0D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D);
    }
}
