/*
 * Ordered list of a boss's phases, built by chained add calls and read by 1-based phase number.
 */
package com.welbelix.sgjourney_mobs.boss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BossPhaseDefinition {

    private final List<BossPhase> phases = new ArrayList<>();

    public BossPhaseDefinition add(BossPhase phase) {
        // Each id must equal its position, so phases run 1, 2, 3; a gap or repeat throws.
        if (phase.id() != phases.size() + 1) {
            throw new IllegalArgumentException("Boss phases must be sequential starting at 1");
        }
        phases.add(phase);
        return this;
    }

    public BossPhase get(int phase) {
        // Phase numbers are 1-based, so phase 1 reads index 0.
        if (phase < 1 || phase > phases.size()) {
            throw new IllegalArgumentException("Invalid boss phase " + phase);
        }
        return phases.get(phase - 1);
    }

    public int size() {
        return phases.size();
    }

    public List<BossPhase> phases() {
        // Read-only view over the internal list.
        return Collections.unmodifiableList(phases);
    }
}
