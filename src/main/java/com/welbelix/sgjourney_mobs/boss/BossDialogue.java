/*
 * Four dialogue pools: spawn, phase change, low health and death.
 */
package com.welbelix.sgjourney_mobs.boss;

import java.util.List;

public record BossDialogue(List<String> spawnLines, List<String> phaseLines, List<String> lowHealthLines, List<String> deathLines) {
    /**
     * Each list is replaced with an unmodifiable copy, so later changes to the caller's lists are
     * not seen; a null list or null element throws.
     */
    public BossDialogue {
        spawnLines = List.copyOf(spawnLines);
        phaseLines = List.copyOf(phaseLines);
        lowHealthLines = List.copyOf(lowHealthLines);
        deathLines = List.copyOf(deathLines);
    }
}
