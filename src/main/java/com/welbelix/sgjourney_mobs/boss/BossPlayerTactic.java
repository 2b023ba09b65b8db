/*
 * Labels the adaptive AI gives to how the target player is fighting.
 */
package com.welbelix.sgjourney_mobs.boss;

public enum BossPlayerTactic {
    NONE,
    MELEE_PRESSURE,
    RANGED_PRESSURE,
    HIDING_BEHIND_COVER,
    LOW_HEALTH,
    HEALING,
    AIRBORNE,
    KEEPING_DISTANCE
}
