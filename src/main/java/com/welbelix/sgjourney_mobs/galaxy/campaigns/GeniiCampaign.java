/*
 * Schedules a one-tier Genii raid on "earth" when four conditions hold: the overworld's Pegasus
 * campaign data marks Lantea as visited, no Genii raid is pending, a Pegasus gate is loaded, and a
 * 1 in 4 roll succeeds. The checks run in that order, so the random roll is only drawn once the
 * other conditions pass. There is no cooldown, so a new raid can be scheduled on the first
 * evaluate call after the previous one completes.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventPriority;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventType;
import com.welbelix.sgjourney_mobs.galaxy.PegasusCampaignData;
import com.welbelix.sgjourney_mobs.stargate.RequiredGateType;
import com.welbelix.sgjourney_mobs.stargate.StargateConnectionManager;

import net.minecraft.server.level.ServerLevel;

public final class GeniiCampaign implements GalaxyCampaign {

    public static final GeniiCampaign INSTANCE = new GeniiCampaign();

    public static final String CAMPAIGN_ID = "genii";
    public static final String FACTION_ID = "genii";
    /**
     * isRaid compares this exact string, so changing it stops events already scheduled with the
     * old string from counting as pending Genii raids.
     */
    public static final String RAID_PAYLOAD = "genii_tier_1";

    private static final String TARGET_WORLD_ID = "earth";

    private static final long MINIMUM_RAID_DELAY = 2_400L;
    private static final int ADDITIONAL_RAID_DELAY = 9_600;

    private GeniiCampaign() {
    }

    @Override
    public String id() {
        return CAMPAIGN_ID;
    }

    @Override
    public void evaluate(ServerLevel level, GalaxyDirector director) {
        // The visit flag is always read from the overworld, whichever level was passed in.
        if (!PegasusCampaignData.get(level.getServer().overworld()).lanteaVisited()) {
            return;
        }

        if (hasPendingRaid(director)) {
            return;
        }

        // No loaded Pegasus gate means no Genii raid.
        if (!StargateConnectionManager.hasLoadedGateOfType(
                level.getServer(),
                RequiredGateType.PEGASUS
        )) {
            return;
        }

        // 1 in 4 chance.
        if (level.getRandom().nextInt(4) != 0) {
            return;
        }

        // The raid fires 2400 to 11999 ticks after the current game time.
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
                "Genii campaign scheduled its one-tier Pegasus-gate raid for game time {}.",
                scheduledTime
        );
    }

    public static boolean isRaid(GalaxyEventState event) {
        return event.type() == GalaxyEventType.RAID
                && RAID_PAYLOAD.equals(event.payload());
    }

    private static boolean hasPendingRaid(GalaxyDirector director) {
        for (GalaxyEventState event : director.allEvents()) {
            // Completed raid events are ignored, so only an unfinished Genii raid blocks
            // scheduling.
            if (!event.completed() && isRaid(event)) {
                return true;
            }
        }

        return false;
    }
}
