// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Simplified living entity: hurt posts the incoming-damage event, applies the hurt cooldown, takes
 * damage straight off health, records the attacker, knocks back, then dies through die,
 * dropAllDeathLoot and tickDeath. Unlike Minecraft, there is no armor, absorption or shield
 * blocking. Health, effects and pose-related state live in plain fields, because defineSynchedData
 * registers nothing.
 */
public abstract class LivingEntity extends Entity implements dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension {
    private final Map<Holder<Attribute>, AttributeInstance> attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public int hurtTime, deathTime, invulnerableTime;
    protected float lastHurt;
    protected boolean dead;
    @Nullable private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    @Nullable protected Player lastHurtByPlayer;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedItemHand;
    @Nullable private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier(type).createInstances();
        this.health = getMaxHealth();
        this.blocksBuilding = true;
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.EMPTY);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.clamp(health, 0.0F, getMaxHealth()); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public boolean isAttackable() { return true; }
    @Override
    public boolean isPickable() { return !isRemoved(); }
    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    public boolean canAttack(LivingEntity target) {
        return target.canBeSeenAsEnemy();
    }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || isInvulnerable() && !source.is(DamageTypes.GENERIC_KILL);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        amount = event.getAmount();
        if (amount <= 0.0F) return false;
        // No damage type skips this cooldown here, whereas Minecraft lets sources tagged to bypass
        // cooldown through.
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
            if (attacker instanceof Player player) lastHurtByPlayer = player;
            double dx = attacker.getX() - getX(), dz = attacker.getZ() - getZ();
            knockback(0.4, dx, dz);
        }
        if (isDeadOrDying()) {
            SoundEvent sound = getDeathSound();
            if (sound != null) playSound(sound, 1.0F, 1.0F);
            die(source);
        } else {
            SoundEvent sound = getHurtSound(source);
            if (sound != null) playSound(sound, 1.0F, 1.0F);
        }
        return true;
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    @Nullable
    protected SoundEvent getDeathSound() { return null; }

    /**
     * Health drops by the full amount here; Minecraft first reduces it by armor, resistance,
     * enchantments and absorption hearts.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (!isInvulnerableTo(source)) setHealth(getHealth() - amount);
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(event.getRatioX(), 0.0, event.getRatioZ()).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel serverLevel) dropAllDeathLoot(serverLevel, source);
        setPose(Pose.DYING);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        captureDrops(drops);
        dropCustomDeathLoot(level, source, lastHurtByPlayer != null);
        captureDrops(null);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByPlayer != null)).isCanceled()) {
            for (ItemEntity item : drops) level.addFreshEntity(item);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide) {
            Vec3 pos = vehicle.getDismountLocationForPassenger(this);
            teleportTo(pos.x, pos.y, pos.z);
        }
    }

    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(@Nullable LivingEntity entity) {
        this.lastHurtByMob = entity;
        this.lastHurtByMobTimestamp = tickCount;
    }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    @Nullable public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
        this.lastHurtMobTimestamp = tickCount;
    }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    /**
     * The effect is only stored or merged; Minecraft also checks whether the entity can be
     * affected, posts effect events and applies the effect's attribute modifiers.
     */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return current.update(effect);
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    protected void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) if (!it.next().tick()) it.remove();
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public boolean isHolding(Item item) { return isHolding(stack -> stack.is(item)); }
    public boolean isHolding(Predicate<ItemStack> predicate) { return predicate.test(getMainHandItem()) || predicate.test(getOffhandItem()); }
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        return stack.getItem() instanceof net.minecraft.world.item.ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedItemHand = hand;
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usedItemHand = null;
    }
    public boolean isUsingItem() { return usedItemHand != null; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    /** Letting go of the use key: the item is told how much use time was left. */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        stopUsingItem();
    }
    public ItemStack getUseItem() { return useItem; }
    @Nullable public InteractionHand getUsedItemHand() { return usedItemHand; }

    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public boolean isSleeping() { return sleepingPos != null; }
    public void startSleeping(BlockPos pos) {
        sleepingPos = pos;
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }
    public void stopSleeping() {
        sleepingPos = null;
        setPose(Pose.STANDING);
    }
    @Nullable
    public Direction getBedOrientation() {
        BlockPos pos = sleepingPos;
        if (pos == null) return null;
        var state = level().getBlockState(pos);
        return state.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING) ? state.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING) : null;
    }

    // Line of sight without a block ray cast: same level and within 128 blocks.
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level() && other.getEyePosition().distanceToSqr(getEyePosition()) <= 128.0 * 128.0;
    }

    @Override
    public float getYHeadRot() { return yHeadRot; }
    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    @Override
    public void baseTick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying()) tickDeath();
        tickEffects();
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && !isDeadOrDying()) aiStep();
        if (isUsingItem() && useItemRemaining > 0) {
            useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
            // Reaching zero only stops use; Minecraft instead completes the use, calling the
            // item's finishUsingItem and putting the result in the hand.
            if (--useItemRemaining == 0) stopUsingItem();
        }
    }

    public void aiStep() {
        if (isEffectiveAi()) serverAiStep();
        travel(getDeltaMovement());
    }

    protected boolean isEffectiveAi() { return !level().isClientSide; }

    protected void serverAiStep() {
    }

    // No physics: the entity moves by its motion, which then decays.
    public void travel(Vec3 travelVector) {
        if (isSleeping() || travelVector.lengthSqr() < 1.0E-7) return;
        move(MoverType.SELF, travelVector);
        setDeltaMovement(getDeltaMovement().scale(0.6));
    }

    /**
     * Attributes are keyed by description id and active effects are not saved, whereas Minecraft
     * keys attributes by registry id and also saves effects.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        ListTag attributeList = new ListTag();
        for (AttributeInstance instance : attributes.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", instance.getAttribute().value().getDescriptionId());
            entry.putDouble("base", instance.getBaseValue());
            attributeList.add(entry);
        }
        tag.put("attributes", attributeList);
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        if (sleepingPos != null) {
            tag.putInt("SleepingX", sleepingPos.getX());
            tag.putInt("SleepingY", sleepingPos.getY());
            tag.putInt("SleepingZ", sleepingPos.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        ListTag attributeList = tag.getList("attributes", Tag.TAG_COMPOUND);
        for (int i = 0; i < attributeList.size(); i++) {
            CompoundTag entry = attributeList.getCompound(i);
            for (AttributeInstance instance : attributes.values()) {
                if (instance.getAttribute().value().getDescriptionId().equals(entry.getString("id"))) instance.setBaseValue(entry.getDouble("base"));
            }
        }
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        if (tag.contains("SleepingX")) sleepingPos = new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ"));
    }
}
