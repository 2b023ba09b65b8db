/*
 * Enumerates boss states from idle through combat actions to death.
 */
package com.welbelix.sgjourney_mobs.boss;

public enum BossState {
    IDLE,
    COMBAT,
    CHARGING,
    CASTING,
    TRANSITION,
    DEAD
}
