/*
 * Three fixed constants naming the possible outcomes of a raid start attempt.
 */
package com.welbelix.sgjourney_mobs.events;

public enum RaidStartResult {
	STARTED,
	RETRY_LATER,
	CANCEL
}
