/*
 * Turns the Jaffa into a Wraith that fights with a Wraith staff. The staff goes in the main hand
 * at construction and after spawn, and replaces a matok found there on load; item swaps may not
 * put a matok back over it. An added ranged goal runs only while the staff is held. Ranged attacks
 * fire the staff, or fall back to the Jaffa attack without it. Spawning strips helmet and armour,
 * and Wraiths ally with each other unless either is a companion.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.ModItems;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.items.WraithStaffItem;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.povstalec.sgjourney.common.entities.Jaffa;
import net.povstalec.sgjourney.common.entities.goals.NearestThreatGoal;
import net.povstalec.sgjourney.common.init.ItemInit;

public class Wraith extends Jaffa {

    public Wraith(EntityType<? extends Wraith> type, Level level) {
        super(type, level);
        // Equipping here gives the staff even to a Wraith whose finalizeSpawn never runs.
        equipWraithStaff();
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Threat-based targeting at 1 is tried before the plain nearest-player search at 2.
        this.targetSelector.addGoal(1, new NearestThreatGoal(this, Player.class, true));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Attacks every 40 ticks within 12 blocks. Both canUse and canContinueToUse check for the
        // staff, so the goal stops once it is no longer held.
        this.goalSelector.addGoal(3, new RangedAttackGoal(this, 1.0, 40, 12.0f) {
            @Override
            public boolean canUse() {
                return isHoldingWraithStaff() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return isHoldingWraithStaff() && super.canContinueToUse();
            }
        });
    }

    /**
     * Empties the head slot, removing anything the parent's spawn setup placed there.
     */
    protected void setupHelmet() {
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    protected void setupArmor() {
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        // The parent runs first, so re-equipping the staff and clearing the armour afterwards
        // overrides its equipment choices.
        spawnGroupData = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        equipWraithStaff();
        setupHelmet();
        setupArmor();
        return spawnGroupData;
    }

    private void equipWraithStaff() {
        this.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WRAITH_STAFF.get()));
    }

    private boolean isHoldingWraithStaff() {
        return this.isHolding(ModItems.WRAITH_STAFF.get());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only a saved matok is swapped for the staff; any other held item stays as loaded.
        if (this.getMainHandItem().is(ItemInit.MATOK.get())) {
            equipWraithStaff();
        }
    }

    @Override
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack current) {
        // Stops a matok from replacing a held staff; every other swap follows the default rule.
        if (current.is(ModItems.WRAITH_STAFF.get()) && candidate.is(ItemInit.MATOK.get())) {
            return false;
        }
        return super.canReplaceCurrentItem(candidate, current);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float distanceFactor) {
        // Projectiles are only created on the server.
        if (this.level().isClientSide()) {
            return;
        }

        if (isHoldingWraithStaff()) {
            WraithStaffItem.fireAt(this, target);
        } else {
            super.performRangedAttack(target, distanceFactor);
        }
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        if (entity == this) return true;
        // Two Wraiths are allied unless either is a companion, in which case the normal team check
        // decides.
        if (entity instanceof Wraith other) {
            if (CompanionMobData.isCompanion(this) || CompanionMobData.isCompanion(other)) {
                return super.isAlliedTo(entity);
            }
            return true;
        }
        return super.isAlliedTo(entity);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the Jaffa attributes and sets health to 50, attack to 10 and speed to 0.32.
        return Jaffa.createAttributes()
                .add(Attributes.MAX_HEALTH, 50.0D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D);
    }
}
