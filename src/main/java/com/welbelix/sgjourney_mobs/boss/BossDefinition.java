/*
 * Bundles a boss's display name, personality, dialogue and phases.
 */
package com.welbelix.sgjourney_mobs.boss;

public record BossDefinition(String defaultName, BossPersonality personality, BossDialogue dialogue, BossPhaseDefinition phases) {
}
