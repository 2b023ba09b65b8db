/*
 * Immutable record of one adaptive-AI reading: boss health and phase, facts about the target,
 * recent hit counts, and the current and learned player tactics.
 */
package com.welbelix.sgjourney_mobs.boss;

public record BossCombatSnapshot(
        float bossHealth,
        float bossHealthPercent,
        int phase,
        boolean transitioning,
        boolean hasTarget,
        boolean targetVisible,
        double targetDistance,
        float targetHealthPercent,
        boolean targetLowHealth,
        boolean targetAirborne,
        boolean targetInMeleeRange,
        boolean targetUsingRangedWeapon,
        boolean targetHealing,
        boolean targetBehindCover,
        int recentMeleeHits,
        int recentRangedHits,
        BossPlayerTactic dominantTactic,
        BossPlayerTactic learnedTactic,
        float learnedTacticConfidence
) {

    /**
     * Starting value before the first update: phase 1, no target, zero counts and NONE tactics.
     * targetDistance is Double.MAX_VALUE so the target reads as farther than any distance
     * threshold.
     */
    public static BossCombatSnapshot empty() {
        return new BossCombatSnapshot(
                0.0F,
                0.0F,
                1,
                false,
                false,
                false,
                Double.MAX_VALUE,
                0.0F,
                false,
                false,
                false,
                false,
                false,
                false,
                0,
                0,
                BossPlayerTactic.NONE,
                BossPlayerTactic.NONE,
                0.0F
        );
    }
}
