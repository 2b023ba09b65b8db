/*
 * Faction alignments passed in when a faction is added to the saved data.
 */
package com.welbelix.sgjourney_mobs.galaxy;

public enum GalaxyFactionType {
    HOSTILE,
    FRIENDLY,
    NEUTRAL
}
