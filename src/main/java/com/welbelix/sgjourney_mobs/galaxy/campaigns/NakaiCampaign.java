/*
 * Schedules a one-tier Nakai raid on "earth" when three conditions hold: no Nakai raid is pending,
 * a Universe gate is loaded, and a 1 in 4 roll succeeds. Unlike the Genii campaign, it has no
 * visit flag to check. There is no cooldown, so once a raid completes, the next evaluate call can
 * schedule another. isRaid identifies its events by the exact payload string.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventPriority;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventType;
import com.welbelix.sgjourney_mobs.stargate.RequiredGateType;
import com.welbelix.sgjourney_mobs.stargate.StargateConnectionManager;

import net.minecraft.server.level.ServerLevel;

// Universe-gate gated, 1/4
public final class NakaiCampaign implements GalaxyCampaign {

    public static final NakaiCampaign INSTANCE = new NakaiCampaign();

    public static final String CAMPAIGN_ID = "nakai";
    public static final String FACTION_ID = "nakai";
    /**
     * Matched by exact equality in isRaid; events carrying any other payload are not treated as
     * Nakai raids.
     */
    public static final String RAID_PAYLOAD = "nakai_tier_1";

    private static final String TARGET_WORLD_ID = "earth";

    private static final long MINIMUM_RAID_DELAY = 2_400L;
    private static final int ADDITIONAL_RAID_DELAY = 9_600;

    private NakaiCampaign() {
    }

    @Override
    public String id() {
        return CAMPAIGN_ID;
    }

    @Override
    public void evaluate(ServerLevel level, GalaxyDirector director) {
        // Checking for a pending raid first keeps at most one unfinished Nakai raid scheduled at a
        // time.
        if (hasPendingRaid(director)) {
            return;
        }

        if (!StargateConnectionManager.hasLoadedGateOfType(
                level.getServer(),
                RequiredGateType.UNIVERSE
        )) {
            return;
        }

        // 1 in 4 chance.
        if (level.getRandom().nextInt(4) != 0) {
            return;
        }

        // The delay is 2400 plus nextInt(9600), so the raid fires 2400 to 11999 ticks after the
        // current game time.
        long scheduledTime = level.getGameTime()
                + MINIMUM_RAID_DELAY
                + level.getRandom().nextInt(ADDITIONAL_RAID_DELAY);

        director.scheduleEvent(
                GalaxyEventType.RAID,
                GalaxyEventPriority.NORMAL,
                FACTION_ID,
                TARGET_WORLD_ID,
                scheduledTime,
                RAID_PAYLOAD
        );

        SGJourneyMobs.LOGGER.debug(
                "Nakai campaign scheduled its one-tier Universe-gate raid for game time {}.",
                scheduledTime
        );
    }

    public static boolean isRaid(GalaxyEventState event) {
        return event.type() == GalaxyEventType.RAID
                && RAID_PAYLOAD.equals(event.payload());
    }

    private static boolean hasPendingRaid(GalaxyDirector director) {
        for (GalaxyEventState event : director.allEvents()) {
            // Completed events are skipped so that a finished raid does not block the next one.
            if (!event.completed() && isRaid(event)) {
                return true;
            }
        }

        return false;
    }
}
