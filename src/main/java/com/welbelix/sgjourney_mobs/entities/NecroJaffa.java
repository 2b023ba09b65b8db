/*
 * Defines a Jaffa variant that targets players and uses the necro OBJ equipment set. finalizeSpawn
 * lets the parent finish its spawn setup, then empties the head, chest, legs and feet slots, so no
 * armor from that setup remains. Hand slots are left untouched. Its attributes give lower health,
 * damage and speed than the Kull warrior, on top of the Jaffa base.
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

public class NecroJaffa extends Jaffa implements IObjEquipmentUser {

    /**
     * Each entity gets its own equipment from the necro set, and getObjEquipment returns it.
     */
    private final ObjEntityEquipment objEquipment = ObjEntityEquipment.fromSet(ObjEquipmentSets.NECRO);

    public NecroJaffa(EntityType<? extends NecroJaffa> type, Level level) {
        super(type, level);
    }

    @Override
    public ObjEntityEquipment getObjEquipment() {
        return objEquipment;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();

        // Threat-based player targeting at priority 1 is tried before plain nearest-player
        // targeting at priority 2.
        this.targetSelector.addGoal(1, new NearestThreatGoal(this, Player.class, true));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // Clears the head and armor slots so no vanilla armor is worn.
    protected void setupHelmet() {
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    /**
     * Main and off hand are not cleared, so whatever the mob holds after spawning is kept.
     */
    protected void setupArmor() {
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                        @Nullable SpawnGroupData spawnGroupData) {
        // The parent's result is passed back unchanged. The four slots are cleared only after this
        // call, so nothing the parent placed in them survives spawning.
        SpawnGroupData livingData = super.finalizeSpawn(level, difficulty, reason, spawnGroupData);

        this.setupHelmet();
        this.setupArmor();

        return livingData;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Sets 35 health, 7 damage and 0.29 speed; every other attribute keeps the Jaffa value.
        return Jaffa.createAttributes()
                .add(Attributes.MAX_HEALTH, 35.0D)
                .add(Attributes.ATTACK_DAMAGE, 7.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.29D);
    }
}
