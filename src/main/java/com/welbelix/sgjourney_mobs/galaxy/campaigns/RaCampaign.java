/*
 * Runs the Ra System Lord raid campaign. activate starts it once: it sets the flags, raises hate,
 * grants three advancements, sets the raid strength and discovers Abydos and Ra. After that,
 * evaluate keeps the stored raid strength in line with hate and queues "goauld" raids on "earth".
 * It uses the same tier thresholds, chances, priorities and delays as OriCampaign. The cooldown
 * here comes from lastRaidGameTime, which is stored when a raid is scheduled.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.advancements.AdvancementHelper;
import com.welbelix.sgjourney_mobs.advancements.ModAdvancements;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventPriority;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventType;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;

import net.minecraft.server.level.ServerLevel;

public final class RaCampaign implements GalaxyCampaign {

	public static final RaCampaign INSTANCE = new RaCampaign();

	public static final String CAMPAIGN_ID = "ra";
	public static final String SYSTEM_LORD_ID = "ra";
	public static final String RAID_PAYLOAD_PREFIX = "ra_tier_";
	public static final int STARTING_HATE = 100;

	/**
	 * Counted from the time a raid is scheduled, not from when it triggers.
	 */
	private static final long RAID_COOLDOWN_TICKS = 72_000L;
	private static final long MINIMUM_RAID_DELAY = 2_400L;
	private static final int ADDITIONAL_RAID_DELAY = 9_600;

	private RaCampaign() {
	}

	@Override
	public String id() {
		return CAMPAIGN_ID;
	}

	public static void activate(ServerLevel level, GalaxyDirector director) {
		SystemLordState ra = director.systemLord(SYSTEM_LORD_ID);
		// Repeated calls do nothing once the campaign has started, and a dead Ra cannot be
		// activated.
		if (ra == null || ra.campaignStarted() || !ra.alive()) {
			return;
		}

		ra.setCampaignStarted(true);
		ra.setAwareOfPlayer(true);
		ra.setDiscovered(true);
		ra.setHateAtLeast(STARTING_HATE);
		AdvancementHelper.grantAll(level.getServer(), ModAdvancements.FIRST_CAMPAIGN);
		AdvancementHelper.grantAll(level.getServer(), ModAdvancements.FIRST_AWARENESS);
		AdvancementHelper.grantAll(level.getServer(), ModAdvancements.CHILDREN_OF_THE_GODS);
		// Raid strength is set from hate straight away, so it is valid before the first evaluate.
		ra.setRaidStrength(calculateRaidTier(ra.hate()));
		director.discoverWorld("abydos");
		director.discoverSystemLord(SYSTEM_LORD_ID);
		director.data().setDirty();

		SGJourneyMobs.LOGGER.debug("Ra campaign activated after a player reached Abydos. Starting hate: {}, raid tier: {}.", ra.hate(), ra.raidStrength());
	}

	@Override
	public void evaluate(ServerLevel level, GalaxyDirector director) {
		SystemLordState ra = director.systemLord(SYSTEM_LORD_ID);
		// All four conditions must hold. A Ra that was never activated, or has died, schedules
		// nothing.
		if (ra == null || !ra.alive() || !ra.awareOfPlayer() || !ra.campaignStarted()) {
			return;
		}

		int raidTier = calculateRaidTier(ra.hate());
		// The data is flagged as changed only when the tier actually changes.
		if (ra.raidStrength() != raidTier) {
			ra.setRaidStrength(raidTier);
			director.data().setDirty();
		}

		if (hasPendingRaRaid(director)) {
			return;
		}

		long currentGameTime = level.getGameTime();
		// For example, a raid scheduled at 50,000 blocks new ones until 122,000. That raid itself
		// fires 2,400 to 11,999 ticks after 50,000.
		long nextAllowedRaid = ra.lastRaidGameTime() + RAID_COOLDOWN_TICKS;
		// A last raid time of 0 means Ra has never raided, so there is no cooldown.
		if (ra.lastRaidGameTime() > 0L && currentGameTime < nextAllowedRaid) {
			return;
		}

		if (!passesRaidChance(level, raidTier)) {
			return;
		}

		long triggerTime = currentGameTime + randomRaidDelay(level);
		GalaxyEventPriority priority = priorityForTier(raidTier);
		// The event's faction is "goauld", not "ra". Ra raids are recognised only by their payload
		// prefix.
		director.scheduleEvent(GalaxyEventType.RAID, priority, "goauld", "earth", triggerTime, RAID_PAYLOAD_PREFIX + raidTier);
		// The current time is stored, not the trigger time, which is what the cooldown above
		// reads.
		ra.setLastRaidGameTime(currentGameTime);
		director.data().setDirty();

		SGJourneyMobs.LOGGER.debug("RaCampaign scheduled tier {} raid for game time {}. Hate: {}.", raidTier, triggerTime, ra.hate());
	}

	/**
	 * Tiers step every 250 hate, for example 760 gives tier 4. Anything below 250, including
	 * negative values, gives tier 1.
	 */
	public static int calculateRaidTier(int hate) {
		if (hate >= 1_000) {
			return 5;
		}
		if (hate >= 750) {
			return 4;
		}
		if (hate >= 500) {
			return 3;
		}
		if (hate >= 250) {
			return 2;
		}
		return 1;
	}

	public static boolean isRaRaid(GalaxyEventState event) {
		return event.type() == GalaxyEventType.RAID
			&& event.payload() != null
			&& event.payload().startsWith(RAID_PAYLOAD_PREFIX);
	}

	/**
	 * Unknown payloads and bad numbers give tier 1, and parsed values are clamped to 1 to 5, for
	 * example "ra_tier_9" gives 5.
	 */
	public static int tierFromPayload(String payload) {
		if (payload == null || !payload.startsWith(RAID_PAYLOAD_PREFIX)) {
			return 1;
		}

		String tierText = payload.substring(RAID_PAYLOAD_PREFIX.length());
		try {
			return Math.max(1, Math.min(5, Integer.parseInt(tierText)));
		} catch (NumberFormatException ignored) {
			return 1;
		}
	}

	/**
	 * Only uncompleted events count, so one queued Ra raid blocks all scheduling until it
	 * completes.
	 */
	private static boolean hasPendingRaRaid(GalaxyDirector director) {
		for (GalaxyEventState event : director.allEvents()) {
			if (!event.completed() && isRaRaid(event)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tier 5 succeeds 1 time in 2, down to 1 in 6 for tier 1 or any other value.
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
