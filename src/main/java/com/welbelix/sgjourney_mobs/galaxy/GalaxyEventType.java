/*
 * Kinds of galaxy event; saved events store the constant's name.
 */
package com.welbelix.sgjourney_mobs.galaxy;

public enum GalaxyEventType {
    RAID,
    COMMUNICATION,
    TRADER,
    INTEL,
    STORY,
    ATMOSPHERIC
}
