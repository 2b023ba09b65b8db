/*
 * A Jaffa variant that hunts players and spawns bareheaded in Jaffa chestplate, leggings and
 * boots. It carries its own obj equipment set, which BirdGuardRenderer draws through an extra
 * layer. Its goals extend the inherited ones with two player-targeting goals, and its stats
 * override three of the Jaffa attributes.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.client.render.obj.IObjEquipmentUser;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjEntityEquipment;
import com.welbelix.sgjourney_mobs.client.render.obj.ObjEquipmentSets;

import javax.annotation.Nullable;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.povstalec.sgjourney.common.entities.Jaffa;
import net.povstalec.sgjourney.common.entities.goals.NearestThreatGoal;
import net.povstalec.sgjourney.common.init.ItemInit;

public class BirdGuard extends Jaffa implements IObjEquipmentUser
{
    /**
     * One equipment instance per entity, built from the BIRD_GUARD set and handed out by
     * getObjEquipment.
     */
    private final ObjEntityEquipment objEquipment =
            ObjEntityEquipment.fromSet(ObjEquipmentSets.BIRD_GUARD);

    public BirdGuard(EntityType<? extends BirdGuard> type, Level level)
    {
        super(type, level);
    }

    @Override
    public ObjEntityEquipment getObjEquipment()
    {
        return this.objEquipment;
    }

    @Override
    protected void registerGoals()
    {
        super.registerGoals();
        // Both target goals are added after the inherited ones. A player flagged by
        // NearestThreatGoal is preferred at priority 1 over simply the nearest player at priority
        // 2.
        this.targetSelector.addGoal(1, new NearestThreatGoal(this, Player.class, true));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Empties the head slot, removing any helmet already equipped.
     */
    protected void setupHelmet()
    {
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    protected void setupArmor()
    {
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ItemInit.JAFFA_CHESTPLATE.get()));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ItemInit.JAFFA_LEGGINGS.get()));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(ItemInit.JAFFA_BOOTS.get()));
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData)
    {
        // The inherited spawn setup runs first, so the helmet and armor set afterwards replace
        // whatever it put in the head, chest, legs and feet slots.
        spawnGroupData = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        this.setupHelmet();
        this.setupArmor();
        return spawnGroupData;
    }

    /**
     * Starts from the Jaffa attribute builder, and the later add calls set health to 30, attack
     * damage to 6 and speed to 0.28 over the inherited values.
     */
    public static AttributeSupplier.Builder createAttributes()
    {
        return Jaffa.createAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D);
    }
}
