/*
 * Each call to evaluate decides whether to queue the Ori introduction or an Ori raid against
 * "earth". While the faction is undiscovered it only waits until every System Lord is dead, then
 * queues one critical atmospheric intro event. Once the faction is discovered it lifts threat to a
 * floor of 100 and maps threat to a tier from 1 to 5. It queues a raid only when no Ori raid is
 * pending, the cooldown since the latest raid has passed and a tier-weighted random roll succeeds.
 * The raid payload stores the tier as a prefix plus a number, which tierFromPayload reads back.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.galaxy.AtmosphericPayload;
import com.welbelix.sgjourney_mobs.galaxy.FactionState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventPriority;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventType;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;

import net.minecraft.server.level.ServerLevel;

public final class OriCampaign implements GalaxyCampaign {

	public static final OriCampaign INSTANCE = new OriCampaign();

	public static final String CAMPAIGN_ID = "ori";
	public static final String RAID_PAYLOAD_PREFIX = "ori_tier_";
	public static final int STARTING_THREAT = 100;

	/**
	 * Measured from the trigger time of the latest Ori raid event, not from when it was scheduled.
	 */
	private static final long RAID_COOLDOWN_TICKS = 72_000L;
	/**
	 * With the additional delay, a raid fires between 2,400 and 11,999 ticks after it is
	 * scheduled, because nextInt(9_600) returns 0 to 9,599.
	 */
	private static final long MINIMUM_RAID_DELAY = 2_400L;
	private static final int ADDITIONAL_RAID_DELAY = 9_600;

	private OriCampaign() {
	}

	@Override
	public String id() {
		return CAMPAIGN_ID;
	}

	@Override
	public void evaluate(ServerLevel level, GalaxyDirector director) {
		FactionState ori = director.faction(CAMPAIGN_ID);
		if (ori == null) {
			return;
		}

		if (!ori.discovered()) {
			scheduleIntroIfReady(level, director);
			return;
		}

		// Tops threat up to the floor, for example a threat of 40 gets an increase of 60. Threat
		// already above 100 is left alone.
		if (ori.threat() < STARTING_THREAT) {
			director.increaseThreat(CAMPAIGN_ID, STARTING_THREAT - ori.threat());
		}

		int raidTier = calculateRaidTier(ori.threat());
		// Only one uncompleted Ori raid may exist at a time, so the cooldown and the roll are
		// skipped while one is queued.
		if (hasPendingOriRaid(director)) {
			return;
		}

		long currentGameTime = level.getGameTime();
		long latestRaidTime = latestOriRaidTime(director);
		// A latest time of 0 means no Ori raid event was found, so there is no cooldown. For
		// example, a latest trigger at 100,000 allows the next raid from game time 172,000.
		if (latestRaidTime > 0L && currentGameTime < latestRaidTime + RAID_COOLDOWN_TICKS) {
			return;
		}

		// Failed rolls simply retry on a later evaluate call. Higher tiers succeed more often.
		if (!passesRaidChance(level, raidTier)) {
			return;
		}

		long triggerTime = currentGameTime + randomRaidDelay(level);
		GalaxyEventPriority priority = priorityForTier(raidTier);
		director.scheduleEvent(GalaxyEventType.RAID, priority, CAMPAIGN_ID, "earth", triggerTime, RAID_PAYLOAD_PREFIX + raidTier);
		// Flags the director's data as changed so the newly queued event is kept.
		director.data().setDirty();
		SGJourneyMobs.LOGGER.debug("OriCampaign scheduled tier {} crusade for game time {}. Threat: {}.", raidTier, triggerTime, ori.threat());
	}

	private static void scheduleIntroIfReady(ServerLevel level, GalaxyDirector director) {
		// The intro is queued only once while it stays uncompleted. Until the faction becomes
		// discovered, later calls keep landing here instead of scheduling raids.
		if (!allSystemLordsDefeated(director) || hasPendingIntro(director)) {
			return;
		}

		// Triggers at the current game time, so the intro is due immediately.
		long triggerTime = level.getGameTime();
		director.scheduleEvent(GalaxyEventType.ATMOSPHERIC, GalaxyEventPriority.CRITICAL, CAMPAIGN_ID, "earth", triggerTime, AtmosphericPayload.ORI_INTRO.name());
		director.data().setDirty();
		SGJourneyMobs.LOGGER.debug("All System Lords are defeated. Scheduled the Ori campaign introduction for game time {}.", triggerTime);
	}

	/**
	 * Tiers step every 250 points, for example 600 gives tier 3 and 1,000 or more gives tier 5.
	 * Zero or negative threat falls through to tier 1.
	 */
	public static int calculateRaidTier(int threat) {
		if (threat >= 1_000) {
			return 5;
		}
		if (threat >= 750) {
			return 4;
		}
		if (threat >= 500) {
			return 3;
		}
		if (threat >= 250) {
			return 2;
		}
		return 1;
	}

	/**
	 * Missing or foreign payloads and unparsable numbers all read as tier 1, and parsed values are
	 * clamped to 1 to 5. For example "ori_tier_7" gives 5 and "ori_tier_0" gives 1.
	 */
	public static int tierFromPayload(String payload) {
		if (payload == null || !payload.startsWith(RAID_PAYLOAD_PREFIX)) {
			return 1;
		}

		try {
			String tierText = payload.substring(RAID_PAYLOAD_PREFIX.length());
			return Math.max(1, Math.min(5, Integer.parseInt(tierText)));
		} catch (NumberFormatException exception) {
			return 1;
		}
	}

	/**
	 * Returns false when the System Lord list is empty, so a world with no System Lords never
	 * unlocks the intro.
	 */
	private static boolean allSystemLordsDefeated(GalaxyDirector director) {
		boolean foundSystemLord = false;
		for (SystemLordState systemLord : director.data().systemLords()) {
			foundSystemLord = true;
			if (systemLord.alive()) {
				return false;
			}
		}
		return foundSystemLord;
	}

	private static boolean hasPendingIntro(GalaxyDirector director) {
		for (GalaxyEventState event : director.allEvents()) {
			// The payload check ignores case, and a null payload never matches.
			if (!event.completed()
				&& event.type() == GalaxyEventType.ATMOSPHERIC
				&& CAMPAIGN_ID.equals(event.factionId())
				&& AtmosphericPayload.ORI_INTRO.name().equalsIgnoreCase(event.payload())) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasPendingOriRaid(GalaxyDirector director) {
		for (GalaxyEventState event : director.allEvents()) {
			if (!event.completed() && isOriRaid(event)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Completed raids count too, so the cooldown keeps running after a raid has finished. Returns
	 * 0 when no Ori raid exists.
	 */
	private static long latestOriRaidTime(GalaxyDirector director) {
		long latest = 0L;
		for (GalaxyEventState event : director.allEvents()) {
			if (!isOriRaid(event)) {
				continue;
			}
			latest = Math.max(latest, event.triggerGameTime());
		}
		return latest;
	}

	/**
	 * Recognises raids only by type and payload prefix. The faction id is not checked.
	 */
	private static boolean isOriRaid(GalaxyEventState event) {
		return event.type() == GalaxyEventType.RAID
			&& event.payload() != null
			&& event.payload().startsWith(RAID_PAYLOAD_PREFIX);
	}

	/**
	 * The chance is 1 in the divisor: tier 5 succeeds half the time, tier 2 one time in 5, and
	 * tier 1 or any other value one time in 6.
	 */
	private static boolean passesRaidChance(ServerLevel level, int tier) {
		int divisor = switch (tier) {
			case 5 -> 2;
			case 4 -> 3;
			case 3 -> 4;
			case 2 -> 5;
			default -> 6;
		};
		return level.getRandom().nextInt(divisor) == 0;
	}

	/**
	 * Tier 5 is critical, tiers 3 and 4 are high, and every other value is normal.
	 */
	private static GalaxyEventPriority priorityForTier(int tier) {
		return switch (tier) {
			case 5 -> GalaxyEventPriority.CRITICAL;
			case 4, 3 -> GalaxyEventPriority.HIGH;
			default -> GalaxyEventPriority.NORMAL;
		};
	}

	private static long randomRaidDelay(ServerLevel level) {
		return MINIMUM_RAID_DELAY + level.getRandom().nextInt(ADDITIONAL_RAID_DELAY);
	}
}
