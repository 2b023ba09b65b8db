/*
 * Defines a player-hunting humanoid on the Jaffa base. It carries one fixed OBJ equipment set for
 * its renderer. When spawning finishes it clears the head slot and wears Jaffa chest, leg and boot
 * armour. The superclass spawn step runs first and these slots are written afterwards, so this
 * class always decides the final gear. Its attribute builder starts from Jaffa's and changes
 * health, damage and speed.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class SerpentGuard extends net.povstalec.sgjourney.common.entities.Jaffa implements IObjEquipmentUser
{
	/**
	 * Built once per entity from a shared set and handed back unchanged by getObjEquipment, so
	 * every render of this guard gets the same equipment object.
	 */
	private final ObjEntityEquipment objEquipment = ObjEntityEquipment.fromSet(ObjEquipmentSets.SERPENT_GUARD);

	public SerpentGuard(EntityType<? extends SerpentGuard> type, Level level)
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
		// Lower numbers take precedence, so this goal is preferred and the plain nearest-player
		// goal at 2 is the fallback; the true flag makes both require line of sight.
		this.targetSelector.addGoal(1, new net.povstalec.sgjourney.common.entities.goals.NearestThreatGoal(this, net.minecraft.world.entity.player.Player.class, true));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, net.minecraft.world.entity.player.Player.class, true));
	}

	protected void setupHelmet()
	{
		// The head slot is cleared explicitly, so any helmet put there earlier in spawning is
		// removed.
		this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
	}

	protected void setupArmor()
	{
		this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(net.povstalec.sgjourney.common.init.ItemInit.JAFFA_CHESTPLATE.get()));
		this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(net.povstalec.sgjourney.common.init.ItemInit.JAFFA_LEGGINGS.get()));
		this.setItemSlot(EquipmentSlot.FEET, new ItemStack(net.povstalec.sgjourney.common.init.ItemInit.JAFFA_BOOTS.get()));
	}

	@Override
	@Nullable
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData)
	{
		spawnGroupData = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
		this.setupHelmet();
		this.setupArmor();
		return spawnGroupData;
	}

	public static AttributeSupplier.Builder createAttributes()
	{
		// Each add sets that attribute on top of Jaffa's builder, replacing any Jaffa value: 30
		// health, 6 attack damage and 0.28 speed.
		return net.povstalec.sgjourney.common.entities.Jaffa.createAttributes()
				.add(Attributes.MAX_HEALTH, 30.0D)
				.add(Attributes.ATTACK_DAMAGE, 6.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.28D);
	}
}
