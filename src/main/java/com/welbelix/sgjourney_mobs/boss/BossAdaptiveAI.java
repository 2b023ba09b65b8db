/*
 * Tracks how the boss is being fought and publishes a combat snapshot for the controller. Incoming
 * damage arrives through recordIncomingDamage, which sorts hits into melee and ranged counters
 * that are forgotten after a quiet spell. tick, driven by the controller, decays those counters on
 * every call and periodically rebuilds the snapshot from target info, boss health, phase state and
 * the memory manager's learned tactic. Each new snapshot goes first to the memory manager to
 * observe and then to the controller's snapshot callback.
 */
package com.welbelix.sgjourney_mobs.boss;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;

public final class BossAdaptiveAI {

    /**
     * The timer is reset to this value and checked before it is decremented, so a rebuild happens
     * every 11 ticks: one rebuilding tick, then ten countdown ticks.
     */
    private static final int UPDATE_INTERVAL_TICKS = 10;
    /**
     * A kind of hit is remembered for this many ticks after its latest occurrence; after that its
     * counter drops straight to zero rather than fading.
     */
    private static final int ATTACK_MEMORY_TICKS = 100;

    private final BossController controller;
    private final BossTargetInfo targetInfo = new BossTargetInfo();
    private BossCombatSnapshot snapshot = BossCombatSnapshot.empty();
    private int updateTimer;
    private int meleeMemoryTicks;
    private int rangedMemoryTicks;
    private int recentMeleeHits;
    private int recentRangedHits;

    public BossAdaptiveAI(BossController controller) {
        this.controller = controller;
    }

    public void tick() {
        decayAttackMemory();

        if (updateTimer > 0) {
            updateTimer--;
            return;
        }

        updateTimer = UPDATE_INTERVAL_TICKS;
        update();
    }

    /**
     * A projectile as the direct entity counts as ranged. Otherwise a hit counts as melee only
     * when the causing entity is itself the direct one, so sources with no entity, or with an
     * indirect non-projectile cause, change nothing. Each counter is capped at 20, and each hit
     * restarts its 100-tick window.
     */
    public void recordIncomingDamage(DamageSource source) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile) {
            recentRangedHits = Math.min(20, recentRangedHits + 1);
            rangedMemoryTicks = ATTACK_MEMORY_TICKS;
            return;
        }

        Entity attacker = source.getEntity();
        if (attacker != null && attacker == direct) {
            recentMeleeHits = Math.min(20, recentMeleeHits + 1);
            meleeMemoryTicks = ATTACK_MEMORY_TICKS;
        }
    }

    private void decayAttackMemory() {
        // The counter is cleared only on the tick its window reaches zero; for example, a single
        // melee hit at tick 0 keeps recentMeleeHits at 1 until tick 100.
        if (meleeMemoryTicks > 0 && --meleeMemoryTicks == 0) {
            recentMeleeHits = 0;
        }
        if (rangedMemoryTicks > 0 && --rangedMemoryTicks == 0) {
            recentRangedHits = 0;
        }
    }

    private void update() {
        Mob boss = controller.mob();
        targetInfo.update(boss);
        float maxHealth = boss.getMaxHealth();
        // A non-positive max health yields 0 instead of dividing by zero.
        float healthPercent = maxHealth <= 0.0F ? 0.0F : boss.getHealth() / maxHealth;
        BossPlayerTactic dominantTactic = determineDominantTactic();
        // The learned values are read before observe is called below, so the snapshot carries what
        // memory learned from earlier snapshots, not from this one.
        BossPlayerTactic learnedTactic = controller.memory().learnedTactic();
        float learnedConfidence = controller.memory().learnedConfidence();

        snapshot = new BossCombatSnapshot(
                boss.getHealth(),
                healthPercent,
                controller.phaseManager().getCurrentPhase(),
                controller.phaseManager().isTransitioning(),
                targetInfo.target() != null,
                targetInfo.visible(),
                targetInfo.distance(),
                targetInfo.healthPercent(),
                targetInfo.lowHealth(),
                targetInfo.airborne(),
                targetInfo.inMeleeRange(),
                targetInfo.usingRangedWeapon(),
                targetInfo.healing(),
                targetInfo.behindCover(),
                recentMeleeHits,
                recentRangedHits,
                dominantTactic,
                learnedTactic,
                learnedConfidence
        );

        controller.memory().observe(snapshot);
        controller.fireAdaptiveSnapshotUpdated(snapshot);
    }

    /**
     * Checks run in priority order and the first match wins, so healing, low health, cover and
     * airborne outrank hit counts. With melee 3 and ranged 1 the result is MELEE_PRESSURE even out
     * of melee range. With melee 1, ranged 0 and the target out of range, the melee check fails,
     * and the result is RANGED_PRESSURE only if the target uses a ranged weapon. The distance
     * threshold is preferredDistance plus 6, so 12 becomes 18 blocks.
     */
    private BossPlayerTactic determineDominantTactic() {
        if (targetInfo.target() == null) {
            return BossPlayerTactic.NONE;
        }
        if (targetInfo.healing()) {
            return BossPlayerTactic.HEALING;
        }
        if (targetInfo.lowHealth()) {
            return BossPlayerTactic.LOW_HEALTH;
        }
        if (targetInfo.behindCover()) {
            return BossPlayerTactic.HIDING_BEHIND_COVER;
        }
        if (targetInfo.airborne()) {
            return BossPlayerTactic.AIRBORNE;
        }
        if (recentMeleeHits > recentRangedHits && (recentMeleeHits >= 2 || targetInfo.inMeleeRange())) {
            return BossPlayerTactic.MELEE_PRESSURE;
        }
        if (recentRangedHits > recentMeleeHits || targetInfo.usingRangedWeapon()) {
            return BossPlayerTactic.RANGED_PRESSURE;
        }
        if (targetInfo.distance() > controller.personality().preferredDistance() + 6.0F) {
            return BossPlayerTactic.KEEPING_DISTANCE;
        }
        return BossPlayerTactic.NONE;
    }

    public BossCombatSnapshot snapshot() {
        return snapshot;
    }

    public BossTargetInfo targetInfo() {
        return targetInfo;
    }
}
