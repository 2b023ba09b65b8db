/*
 * Defines a tamable companion mob that fights for its owner and stays bound to a token item in the
 * owner's inventory through a link UUID. Every 20 ticks on the server it looks up its online
 * owner, follows them into other dimensions, teleports to them when far behind, leaves if its
 * token names a different deployed entity, and writes its health into the token as a recovery
 * percent. When it dies or is returned, a linked token stores it instead of a normal death. The
 * link id is saved with the entity, and the companion never despawns.
 */
package com.welbelix.sgjourney_mobs.entities;

import com.welbelix.sgjourney_mobs.companion.CompanionMobData;
import com.welbelix.sgjourney_mobs.items.CompanionTokenItem;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

public abstract class CompanionEntity extends TamableAnimal {
    private static final String LINK_ID = "CompanionLinkId";
    /**
     * Counted in ticks; 600 is a multiple of the 20-tick gate in tick, so the catch-up check runs
     * on every thirtieth pass, about every 30 seconds at the standard 20 ticks per second.
     */
    private static final int CATCH_UP_CHECK_INTERVAL = 600;
    /**
     * Kept squared so it can be compared with distanceToSqr directly: 400 means more than 20
     * blocks away.
     */
    private static final double CATCH_UP_DISTANCE_SQUARED = 20.0D * 20.0D;

    /**
     * Null means no token is linked, and tick and die then skip all owner and token work.
     */
    @Nullable
    private UUID companionLinkId;

    protected CompanionEntity(EntityType<? extends CompanionEntity> entityType, Level level) {
        super(entityType, level);
        // Stops the companion from collecting dropped items, so its slots change only through what
        // code sets on it.
        this.setCanPickUpLoot(false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence: floating comes first, a sit order blocks movement goals,
        // and melee combat outranks following the owner.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new SitWhenOrderedToGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, true));
        this.goalSelector.addGoal(3, new FollowOwnerGoal(this, 1.1D, 5.0F, 2.0F));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.85D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Targets are chosen in this order: whoever hurt the owner, whatever the owner attacked,
        // whoever hurt this companion, then the nearest visible monster.
        this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Monster.class, true));
    }

    @Override
    public boolean isAlliedTo(net.minecraft.world.entity.Entity other) {
        // Beyond the normal team check, an owned companion counts as allied to other companions
        // with the same owner and to mobs whose CompanionMobData owner id matches; an unowned one
        // gets only the team check.
        if (super.isAlliedTo(other)) return true;
        UUID owner = this.getOwnerUUID();
        if (owner == null) return false;
        if (other instanceof CompanionEntity companion) return owner.equals(companion.getOwnerUUID());
        return other instanceof Mob mob && owner.equals(CompanionMobData.getOwnerId(mob));
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide && this.tickCount % 20 == 0 && this.companionLinkId != null) {
            // The player list only holds online players, so an offline owner ends the pass here
            // with no teleport or token update.
            ServerPlayer owner = this.getOwnerUUID() == null ? null : ((ServerLevel) this.level()).getServer().getPlayerList().getPlayer(this.getOwnerUUID());
            if (owner == null) return;
            // Levels are compared by reference, so a different dimension moves a companion that
            // is not sitting beside the owner, offset by (1, 0, 1). The early return skips the
            // rest of this pass.
            if (owner.level() != this.level() && !this.isOrderedToSit()) {
                this.changeDimension(new DimensionTransition(owner.serverLevel(), owner.position().add(1, 0, 1), Vec3.ZERO, owner.getYRot(), 0, DimensionTransition.DO_NOTHING));
                return;
            }
            // A sitting companion is never pulled along; the same-level check keeps this teleport
            // to the owner's own dimension, and it lands at the same (1, 0, 1) offset as the
            // dimension move.
            if (!this.isOrderedToSit() && owner.level() == this.level() && this.tickCount % CATCH_UP_CHECK_INTERVAL == 0 && this.distanceToSqr(owner) > CATCH_UP_DISTANCE_SQUARED) {
                this.teleportTo(owner.getX() + 1, owner.getY(), owner.getZ() + 1);
            }
            // An empty stack means no linked token was found in the owner's inventory, and both
            // token steps below are skipped.
            ItemStack token = CompanionTokenItem.findLinkedToken(owner, this.companionLinkId);
            // A copy its token no longer names (deployed again while this one lay unloaded) leaves.
            if (!token.isEmpty() && !this.getUUID().equals(CompanionTokenItem.getDeployedId(token))) {
                this.discard();
                return;
            }
            // Stores health as a percent clamped to 1..100: 7 of 20 health gives round(35.0) = 35,
            // and 0.05 of 20 gives round(0.25) = 0, which is raised to 1.
            if (!token.isEmpty()) CompanionTokenItem.setRecovery(token, Math.max(1, Math.min(100, Math.round(this.getHealth() * 100.0F / this.getMaxHealth()))));
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Non-owners get PASS, and so does an owner holding a token, so the token item handles
        // that use itself.
        if (!this.isOwnedBy(player)) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (stack.getItem() instanceof CompanionTokenItem) return InteractionResult.PASS;
        String name = this.getDisplayName().getString();
        // Shift with an empty hand toggles the sit order; the client only reports success, and the
        // server makes the change and sends the message.
        if (player.isShiftKeyDown() && stack.isEmpty()) {
            if (!this.level().isClientSide) {
                this.setOrderedToSit(!this.isOrderedToSit());
                player.displayClientMessage(Component.literal(name + (this.isOrderedToSit() ? " will hold position." : " will follow you.")), true);
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        if (stack.isEmpty()) {
            // Math.ceil returns a double, so the readout shows values such as 7.0/20.0.
            if (!this.level().isClientSide) player.displayClientMessage(Component.literal(name + ": " + Math.ceil(this.getHealth()) + "/" + Math.ceil(this.getMaxHealth()) + " health — " + (this.isOrderedToSit() ? "holding position" : "following")), true);
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        if (!this.level().isClientSide) {
            EquipmentSlot slot = this.getEquipmentSlotForItem(stack);
            // Items that map to the body armour slot are put in the main hand instead.
            if (slot == EquipmentSlot.BODY) slot = EquipmentSlot.MAINHAND;
            ItemStack previous = this.getItemBySlot(slot);
            // Only one item is equipped; creative players keep their stack, and the item it
            // replaces goes into the inventory or is dropped at the player when the inventory is
            // full.
            ItemStack equipped = stack.copyWithCount(1);
            this.setItemSlot(slot, equipped);
            if (!player.getAbilities().instabuild) stack.shrink(1);
            if (!previous.isEmpty() && !player.addItem(previous)) player.drop(previous, false);
            player.displayClientMessage(Component.literal(name + " equipped " + equipped.getHoverName().getString() + "."), true);
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    public void returnToToken(ItemStack token, boolean incapacitated) {
        // The token is filled from the entity before its slots are emptied, so storeCompanion
        // still sees the equipment.
        CompanionTokenItem.storeCompanion(token, this, incapacitated);
        this.clearEquipment();
        this.discard();
    }

    @Override
    public void die(DamageSource damageSource) {
        // A linked companion whose owner is online and carries its token goes back into the token
        // marked incapacitated and is discarded, skipping the normal death; in any other case it
        // dies the normal way.
        if (!this.level().isClientSide && this.companionLinkId != null && this.getOwnerUUID() != null) {
            ServerPlayer owner = ((ServerLevel) this.level()).getServer().getPlayerList().getPlayer(this.getOwnerUUID());
            if (owner != null) {
                ItemStack token = CompanionTokenItem.findLinkedToken(owner, this.companionLinkId);
                if (!token.isEmpty()) {
                    CompanionTokenItem.storeCompanion(token, this, true);
                    this.clearEquipment();
                    owner.displayClientMessage(Component.literal(this.getDisplayName().getString() + " has been incapacitated. Their token requires medical treatment."), false);
                    this.discard();
                    return;
                }
            }
        }
        super.die(damageSource);
    }

    private void clearEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) this.setItemSlot(slot, ItemStack.EMPTY);
    }

    public void setCompanionLinkId(UUID companionLinkId) {
        this.companionLinkId = companionLinkId;
    }

    @Nullable
    public UUID getCompanionLinkId() {
        return this.companionLinkId;
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Returning true keeps the entity from being despawned, and readAdditionalSaveData also
        // marks it as persistent after loading.
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Written only when linked, so a companion loaded without the key keeps a null link.
        if (this.companionLinkId != null) tag.putUUID(LINK_ID, this.companionLinkId);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID(LINK_ID)) this.companionLinkId = tag.getUUID(LINK_ID);
        this.setPersistenceRequired();
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel serverLevel, AgeableMob otherParent) {
        // With no offspring and no food item, the companion cannot be bred or fed.
        return null;
    }
    @Override public boolean isFood(ItemStack stack) { return false; }
}
