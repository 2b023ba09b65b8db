/*
 * Outcome returned by activate; the controller treats anything but SUCCESS as a failed start.
 */
package com.welbelix.sgjourney_mobs.abilities;

public enum AbilityUseResult {
    SUCCESS,
    FAILED
}
