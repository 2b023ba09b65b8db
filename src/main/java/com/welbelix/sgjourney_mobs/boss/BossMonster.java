/*
 * Abstract base for boss mobs that owns one BossController and routes the entity's lifecycle into
 * it. Health sets and damage are checked by the controller first so lethal hits can become phase
 * changes, each server AI step ticks the controller, and visibility, death and save data are
 * forwarded. The current phase is mirrored in synced entity data so clients can read it through
 * getCombatPhase, and subclasses react to phase changes through onBossPhaseChanged.
 */
package com.welbelix.sgjourney_mobs.boss;

import com.welbelix.sgjourney_mobs.companion.CompanionMobData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class BossMonster extends Monster {

    /**
     * Synced phase, defaulting to 1 below, and written on phase change, load and forced companion
     * phase.
     */
    private static final EntityDataAccessor<Integer> DATA_COMBAT_PHASE =
            SynchedEntityData.defineId(BossMonster.class, EntityDataSerializers.INT);

    private final BossController bossController;

    protected BossMonster(EntityType<? extends Monster> entityType, Level level, BossDefinition bossDefinition) {
        super(entityType, level);
        // The callbacks are bound as method references so phase changes and snapshots route back
        // into this entity.
        this.bossController = new BossController(this, bossDefinition, this::handleBossPhaseChanged, this::onAdaptiveSnapshotUpdated);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_COMBAT_PHASE, 1);
    }

    private void handleBossPhaseChanged(int phase) {
        this.entityData.set(DATA_COMBAT_PHASE, phase);
        onBossPhaseChanged(phase);
    }

    @Override
    public void setHealth(float health) {
        // setHealth can run while the superclass constructor executes, before bossController is
        // assigned; the health is then set directly.
        if (bossController != null && bossController.handleDirectHealthSet(health)) {
            return;
        }
        super.setHealth(health);
    }

    @Override
    protected void actuallyHurt(DamageSource damageSource, float damageAmount) {
        // True means the hit was absorbed into a phase advance and health was already reset to
        // max, so normal damage is skipped.
        if (bossController.handleIncomingDamage(damageSource, damageAmount)) {
            return;
        }
        super.actuallyHurt(damageSource, damageAmount);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        bossController.tick();
    }

    /**
     * The default does nothing; subclasses may override it to react to each new adaptive snapshot.
     */
    protected void onAdaptiveSnapshotUpdated(com.welbelix.sgjourney_mobs.boss.BossCombatSnapshot snapshot) {
    }

    @Override
    public void die(DamageSource damageSource) {
        // Death dialogue and encounter completion run only on the server and never for companions.
        if (!level().isClientSide() && !CompanionMobData.isCompanion(this)) {
            bossController.onDeath();
        }
        super.die(damageSource);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Companions never join the boss bar, while removal below is unconditional.
        if (!CompanionMobData.isCompanion(this)) {
            bossController.startSeenByPlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossController.stopSeenByPlayer(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        bossController.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        bossController.load(tag);
        // The loaded phase is copied into synced data so clients see it, without firing
        // onBossPhaseChanged.
        this.entityData.set(DATA_COMBAT_PHASE, bossController.phaseManager().getCurrentPhase());
    }

    protected abstract void onBossPhaseChanged(int phase);

    public int getCombatPhase() {
        return this.entityData.get(DATA_COMBAT_PHASE);
    }

    /**
     * An at-least check, so phase 3 satisfies isCombatPhase(2).
     */
    public boolean isCombatPhase(int requiredPhase) {
        return getCombatPhase() >= requiredPhase;
    }

    public BossDefinition getBossDefinition() {
        return bossController.definition();
    }

    public BossPersonality getPersonality() {
        return bossController.personality();
    }

    public ServerBossEvent getBossBar() {
        return bossController.bossBar();
    }

    public BossPhaseManager getPhaseManager() {
        return bossController.phaseManager();
    }

    public BossDialogueManager getDialogueManager() {
        return bossController.dialogueManager();
    }

    public BossAdaptiveAI getAdaptiveAI() {
        return bossController.adaptiveAI();
    }

    public BossController getBossController() {
        return bossController;
    }

    /**
     * loadPhase clamps out-of-range requests, for example 7 becomes 3 with three phases. Unlike
     * advancePhase, this neither resets health nor plays dialogue, but it still syncs and fires
     * the subclass hook.
     */
    public void forceCompanionPhase(int phase) {
        bossController.phaseManager().loadPhase(phase);
        int appliedPhase = bossController.phaseManager().getCurrentPhase();
        this.entityData.set(DATA_COMBAT_PHASE, appliedPhase);
        onBossPhaseChanged(appliedPhase);
    }
}
