package com.welbelix.sgjourney_mobs.galaxy;

/**
 * Content encoded into an {@link GalaxyEventType#ATMOSPHERIC} galaxy event.
 */
public enum AtmosphericPayload {
    SILENT,

    UNKNOWN_SIGNAL,

    TOKRA_PING,

    ASGARD_PING,

    KOMTRAYA,

    ORI_INTRO,

    SOKAR_INTRO;

    /** Resolves a payload by name, falling back to {@link #SILENT} for blank or unknown ids. */
    public static AtmosphericPayload fromId(String id) {
        // Null and blank ids both resolve to SILENT.
        if (id == null || id.isBlank()) {
            return SILENT;
        }
        try {
            // Matching ignores case, so "tokra_ping" resolves to TOKRA_PING. Any other name throws
            // and falls back below.
            return valueOf(id.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return SILENT;
        }
    }
}
