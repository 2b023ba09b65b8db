/*
 * Runs a boss flying mob built on the phantom that shows a red boss bar, can only be hurt by
 * player-deflected large fireballs or generic kill damage, and shoots large fireballs at players.
 * Each server AI step updates the bar, works out a combat phase from the health fraction, keeps or
 * finds a player target within 72 blocks, counts down a cooldown and fires when the target is in
 * sight. Higher phases fire faster and, in phase 3, with stronger explosions. The phase and
 * cooldown are saved, and the boss bar is shown to players while they can see the entity.
 */
package com.welbelix.sgjourney_mobs.entities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Darrel extends Phantom {
    /**
     * Passed to setPhantomSize both on creation and after loading, because the phantom's own save
     * data would otherwise restore a different size.
     */
    private static final int MODEL_SIZE = 18;
    /**
     * Counted in AI steps; phase 2 uses 50 and phase 3 uses 34, so a fresh boss fires first after
     * 40 steps.
     */
    private static final int BASE_FIREBALL_COOLDOWN = 70;

    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.literal("Darrel - Guardian of the Sangraal"),
            BossEvent.BossBarColor.RED,
            BossEvent.BossBarOverlay.PROGRESS
    );

    private int fireballCooldown = 40;
    private int phase = 1;

    public Darrel(EntityType<? extends Darrel> entityType, Level level) {
        super(entityType, level);
        this.xpReward = 250;
        this.setPersistenceRequired();
        this.setPhantomSize(MODEL_SIZE);
        this.bossEvent.setDarkenScreen(true);
        this.bossEvent.setCreateWorldFog(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 300.0D)
                .add(Attributes.ATTACK_DAMAGE, 18.0D)
                .add(Attributes.ARMOR, 12.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0D)
                .add(Attributes.FOLLOW_RANGE, 72.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FLYING_SPEED, 0.75D)
                .add(Attributes.MOVEMENT_SPEED, 0.35D);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // The bar shows the health fraction, for example 150 of 300 gives 0.5.
        this.bossEvent.setProgress(this.getHealth() / this.getMaxHealth());
        this.updateCombatPhase();

        Player target = this.getTarget() instanceof Player player ? player : null;
        // A living, non-spectator player target is kept; otherwise the nearest player within 72
        // blocks is taken unless they are creative or a spectator.
        if (target == null || !target.isAlive() || target.isSpectator()) {
            target = this.level().getNearestPlayer(this, 72.0D);
            if (target != null && !target.isCreative() && !target.isSpectator()) {
                this.setTarget(target);
            } else {
                target = null;
            }
        }

        // The cooldown runs down even with no target, so a shot is ready the moment a new target
        // comes into sight.
        if (this.fireballCooldown > 0) {
            this.fireballCooldown--;
        }

        if (target != null && this.fireballCooldown <= 0 && this.hasLineOfSight(target)) {
            this.breatheFire(target);
            this.fireballCooldown = switch (this.phase) {
                case 2 -> 50;
                case 3 -> 34;
                default -> BASE_FIREBALL_COOLDOWN;
            };
        }
    }

    private void updateCombatPhase() {
        float healthPercent = this.getHealth() / this.getMaxHealth();
        // Thresholds by fraction of max health: 200 of 300 (0.667) gives phase 2, and 100 of 300
        // (0.333) gives phase 3. Healing can move the phase back down, and every change plays the
        // growl, lower-pitched for phase 3.
        int newPhase = healthPercent <= 0.35F ? 3 : healthPercent <= 0.67F ? 2 : 1;
        if (newPhase == this.phase) return;

        this.phase = newPhase;
        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.0F, this.phase == 3 ? 0.65F : 0.8F);
        }
    }

    private void breatheFire(Player target) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        // The shot starts 1.8 blocks ahead of the eyes along the look direction and aims where the
        // target would be after 5 ticks at its current velocity.
        Vec3 muzzle = this.getEyePosition().add(this.getLookAngle().scale(1.8D));
        Vec3 aimPoint = target.getEyePosition().add(target.getDeltaMovement().scale(5.0D));
        Vec3 direction = aimPoint.subtract(muzzle).normalize();
        int explosionPower = this.phase == 3 ? 2 : 1;
        LargeFireball fireball = new LargeFireball(serverLevel, this, direction, explosionPower);
        // Set after construction, so the fireball starts at the muzzle point rather than where the
        // constructor placed it.
        fireball.setPos(muzzle.x, muzzle.y, muzzle.z);
        serverLevel.addFreshEntity(fireball);
        serverLevel.playSound(null, this.blockPosition(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 2.5F, this.phase == 3 ? 0.7F : 0.9F);
    }

    public int getCombatPhase() {
        return this.phase;
    }

    @Override
    protected boolean isSunBurnTick() {
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public void checkDespawn() {
    }

    @Override
    public Component getName() {
        return this.hasCustomName() ? super.getName() : Component.literal("Darrel");
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Generic kill damage, such as from the kill command, always gets through.
        if (source.is(DamageTypes.GENERIC_KILL)) return super.hurt(source, amount);

        // Only a large fireball whose owner and damage source are both players passes, such as one
        // of this boss's own fireballs after a player has hit it back; every other source returns
        // false and does no damage.
        boolean reflectedDarrelFireball = source.getDirectEntity() instanceof LargeFireball fireball
                && source.getEntity() instanceof Player
                && fireball.getOwner() instanceof Player;

        if (!reflectedDarrelFireball) {
            return false;
        }

        return super.hurt(source, amount);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("DarrelPhase", this.phase);
        tag.putInt("FireballCooldown", this.fireballCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.setPersistenceRequired();
        this.setPhantomSize(MODEL_SIZE);
        // A missing key reads as 0 and is clamped to phase 1, although the next AI step works the
        // phase out again from health.
        this.phase = Math.max(1, Math.min(3, tag.getInt("DarrelPhase")));
        if (tag.contains("FireballCooldown")) {
            // Only replaced when saved, so older data keeps the initial 40-step delay.
            this.fireballCooldown = Math.max(0, tag.getInt("FireballCooldown"));
        }
        this.bossEvent.setName(Component.literal("Darrel - Guardian of the Sangraal"));
    }
}
