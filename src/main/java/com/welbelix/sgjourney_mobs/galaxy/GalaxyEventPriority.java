/*
 * Event priority levels; saved events store the constant's name.
 */
package com.welbelix.sgjourney_mobs.galaxy;

public enum GalaxyEventPriority {
    LOW,
    NORMAL,
    HIGH,
    CRITICAL
}
