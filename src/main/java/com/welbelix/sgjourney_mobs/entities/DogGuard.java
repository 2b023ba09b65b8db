/*
 * Defines a hostile humanoid mob based on Jaffa that targets players, spawns in Jaffa chest, leg
 * and boot armor with an empty head slot, and carries the DOG_GUARD OBJ equipment set for its
 * renderer layer. finalizeSpawn lets the parent finish spawning before the armor is put on, and
 * createAttributes starts from Jaffa's values and replaces three of them.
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

public class DogGuard extends Jaffa implements IObjEquipmentUser {

    /**
     * Built once for each entity when it is constructed, and returned as-is by getObjEquipment.
     */
    private final ObjEntityEquipment objEquipment = ObjEntityEquipment.fromSet(ObjEquipmentSets.DOG_GUARD);

    public DogGuard(EntityType<? extends DogGuard> type, Level level) {
        super(type, level);
    }

    @Override
    public ObjEntityEquipment getObjEquipment() {
        return objEquipment;
    }

    @Override
    protected void registerGoals() {
        // The parent's goals are registered first, so these two target goals are added alongside
        // them instead of replacing them. The lower number takes precedence, so the threat goal is
        // preferred over plain nearest-player targeting.
        super.registerGoals();
        this.targetSelector.addGoal(1, new NearestThreatGoal(this, Player.class, true));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    protected void setupHelmet() {
        // Setting the empty stack clears whatever the head slot held, so the mob spawns without a
        // helmet.
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    protected void setupArmor() {
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ItemInit.JAFFA_CHESTPLATE.get()));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ItemInit.JAFFA_LEGGINGS.get()));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(ItemInit.JAFFA_BOOTS.get()));
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType spawnType,
            @Nullable SpawnGroupData spawnGroupData) {

        // The parent runs first, so the slots set next overwrite any head, chest, leg or feet
        // items it may have placed.
        spawnGroupData = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);

        this.setupHelmet();
        this.setupArmor();

        return spawnGroupData;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Adding an attribute that is already in Jaffa's builder replaces its value, so these
        // three numbers take effect. Every other Jaffa attribute carries over unchanged.
        return Jaffa.createAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D);
    }
}
