/*
 * Central coordinator owned by one boss mob, wiring its boss bar, phase manager, dialogue,
 * adaptive AI and memory together. The mob forwards health sets, damage, ticks, death, player
 * visibility and save/load here, and the controller decides whether a lethal blow becomes a phase
 * change instead. The sub-managers call back through it to reach the mob, the bar and the two
 * callbacks the owner supplies.
 */
package com.welbelix.sgjourney_mobs.boss;

import com.welbelix.sgjourney_mobs.boss.memory.BossMemoryManager;
import com.welbelix.sgjourney_mobs.companion.CompanionMobData;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;

public final class BossController {

    private static final String PHASE_NBT_KEY = "SGMobsBossPhase";

    private final Mob mob;
    private final BossDefinition definition;
    private final ServerBossEvent bossBar;
    private final BossPhaseManager phaseManager;
    private final BossDialogueManager dialogueManager;
    private final BossAdaptiveAI adaptiveAI;
    private final BossMemoryManager memory;
    private final IntConsumer phaseChangedCallback;
    private final Consumer<BossCombatSnapshot> adaptiveSnapshotCallback;

    public BossController(Mob mob, BossDefinition definition, IntConsumer phaseChangedCallback, Consumer<BossCombatSnapshot> adaptiveSnapshotCallback) {
        this.mob = mob;
        this.definition = definition;
        this.phaseChangedCallback = phaseChangedCallback;
        this.adaptiveSnapshotCallback = adaptiveSnapshotCallback;
        // Must run before the phase manager is built: phase 1 must exist or get throws, and the
        // bar made here is already used by the phase manager's constructor, which applies phase
        // 1's name and colour to it.
        BossPhase firstPhase = definition.phases().get(1);
        this.bossBar = new ServerBossEvent(Component.literal(firstPhase.bossBarName()), firstPhase.color(), BossEvent.BossBarOverlay.PROGRESS);
        this.memory = new BossMemoryManager();
        this.dialogueManager = new BossDialogueManager(this, definition.dialogue());
        this.phaseManager = new BossPhaseManager(this, definition.phases());
        this.adaptiveAI = new BossAdaptiveAI(this);
    }

    public boolean handleDirectHealthSet(float requestedHealth) {
        // Turns a server-side set to zero or below into a phase advance instead of death. The set
        // goes through unchanged when health is positive, before the mob's first tick, on the
        // client, during a transition (which covers advancePhase's own health reset), or at the
        // final phase.
        if (requestedHealth > 0.0F || mob.tickCount <= 0 || mob.level().isClientSide() || phaseManager.isTransitioning() || phaseManager.getCurrentPhase() >= phaseManager.getMaximumPhase()) {
            return false;
        }
        // Companions pinned to a fixed phase never advance, so their health is set normally.
        if (CompanionMobData.isCompanion(mob) && CompanionMobData.getFixedPhase(mob) > 0) {
            return false;
        }
        phaseManager.advancePhase();
        return true;
    }

    /**
     * Returning true tells the caller to drop the damage because it became a phase advance;
     * fixed-phase companions skip both hit recording and advancing.
     */
    public boolean handleIncomingDamage(DamageSource source, float amount) {
        if (CompanionMobData.isCompanion(mob) && CompanionMobData.getFixedPhase(mob) > 0) {
            return false;
        }
        if (!mob.level().isClientSide()) {
            adaptiveAI.recordIncomingDamage(source);
        }
        if (!mob.level().isClientSide() && phaseManager.shouldAdvancePhase(amount)) {
            phaseManager.advancePhase();
            return true;
        }
        return false;
    }

    public void tick() {
        float progress = mob.getMaxHealth() <= 0.0F ? 0.0F : mob.getHealth() / mob.getMaxHealth();
        // Clamped because health can exceed max; for example, 150 of 100 gives 1.5, shown as 1.0.
        bossBar.setProgress(Math.max(0.0F, Math.min(1.0F, progress)));
        adaptiveAI.tick();
        dialogueManager.tick();
    }

    public void onDeath() {
        memory.completeEncounter();
        dialogueManager.onDeath();
    }

    public void startSeenByPlayer(ServerPlayer player) {
        bossBar.addPlayer(player);
    }

    public void stopSeenByPlayer(ServerPlayer player) {
        bossBar.removePlayer(player);
    }

    public void save(CompoundTag tag) {
        tag.putInt(PHASE_NBT_KEY, phaseManager.getCurrentPhase());
        memory.save(tag);
    }

    public void load(CompoundTag tag) {
        // A tag without the key keeps the current phase; present values are clamped by loadPhase.
        if (tag.contains(PHASE_NBT_KEY)) {
            phaseManager.loadPhase(tag.getInt(PHASE_NBT_KEY));
        }
        memory.load(tag);
    }

    void firePhaseChanged(int phase) {
        phaseChangedCallback.accept(phase);
    }

    void fireAdaptiveSnapshotUpdated(BossCombatSnapshot snapshot) {
        adaptiveSnapshotCallback.accept(snapshot);
    }

    public Mob mob() { return mob; }
    public BossDefinition definition() { return definition; }
    public BossPersonality personality() { return definition.personality(); }
    public ServerBossEvent bossBar() { return bossBar; }
    public BossPhaseManager phaseManager() { return phaseManager; }
    public BossDialogueManager dialogueManager() { return dialogueManager; }
    public BossAdaptiveAI adaptiveAI() { return adaptiveAI; }
    public BossMemoryManager memory() { return memory; }
}
