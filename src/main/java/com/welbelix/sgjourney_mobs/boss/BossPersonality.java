/*
 * Seven tuning values for a boss; preferredDistance sets the adaptive AI's keep-distance
 * threshold.
 */
package com.welbelix.sgjourney_mobs.boss;

public record BossPersonality(
        float aggression,
        float preferredDistance,
        float teleportChance,
        float retreatChance,
        float speechChance,
        float meleeAvoidance,
        float targetSwitchChance
) {
}
