/*
 * Occasionally queues a high-priority tier-1 Replicator raid against "earth". Each evaluate call
 * with no uncompleted Replicator raid has a 1 in 200 chance to schedule one. The raid is set
 * between 1,200 and 36,000 ticks ahead. There is no cooldown, threat or faction state, so a new
 * raid can be rolled as soon as the previous one completes.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventPriority;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventType;

import net.minecraft.server.level.ServerLevel;

public final class ReplicatorCampaign implements GalaxyCampaign {

	public static final ReplicatorCampaign INSTANCE = new ReplicatorCampaign();

	public static final String CAMPAIGN_ID = "replicators";
	public static final String FACTION_ID = "replicators";
	public static final String RAID_PAYLOAD_TIER_1 = "replicator_tier_1";
	/**
	 * Recognised by isRaid, but evaluate only ever schedules the tier 1 payload.
	 */
	public static final String RAID_PAYLOAD_TIER_2 = "replicator_tier_2";

	private static final String TARGET_WORLD_ID = "earth";
	private static final int RAID_CHANCE_DENOMINATOR = 200;
	private static final long MINIMUM_RAID_DELAY = 1_200L;
	/**
	 * nextInt(34_801) returns 0 to 34,800, so the total delay runs from 1,200 to 36,000 ticks.
	 */
	private static final int ADDITIONAL_RAID_DELAY = 34_801;

	private ReplicatorCampaign() {
	}

	@Override
	public String id() {
		return CAMPAIGN_ID;
	}

	@Override
	public void evaluate(ServerLevel level, GalaxyDirector director) {
		if (hasPendingRaid(director)) {
			return;
		}

		// Succeeds only when the roll is 0, which is 1 call in 200 on average.
		if (level.getRandom().nextInt(RAID_CHANCE_DENOMINATOR) != 0) {
			return;
		}

		long triggerTime = level.getGameTime() + MINIMUM_RAID_DELAY + level.getRandom().nextInt(ADDITIONAL_RAID_DELAY);
		director.scheduleEvent(GalaxyEventType.RAID, GalaxyEventPriority.HIGH, FACTION_ID, TARGET_WORLD_ID, triggerTime, RAID_PAYLOAD_TIER_1);
		SGJourneyMobs.LOGGER.debug("A rare Replicator raid was scheduled for game time {}.", triggerTime);
	}

	/**
	 * Matches the two payload strings exactly and with case, so other suffixes such as
	 * "replicator_tier_3" are not treated as Replicator raids.
	 */
	public static boolean isRaid(GalaxyEventState event) {
		return event.type() == GalaxyEventType.RAID
			&& (RAID_PAYLOAD_TIER_1.equals(event.payload()) || RAID_PAYLOAD_TIER_2.equals(event.payload()));
	}

	private static boolean hasPendingRaid(GalaxyDirector director) {
		// Only uncompleted raids block scheduling. Completed ones are ignored.
		for (GalaxyEventState event : director.allEvents()) {
			if (!event.completed() && isRaid(event)) {
				return true;
			}
		}
		return false;
	}
}
