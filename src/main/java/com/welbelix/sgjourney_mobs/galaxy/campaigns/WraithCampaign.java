/*
 * Schedules Wraith raids on earth after Lantea has been visited. evaluate requires that no
 * uncompleted Wraith raid exists and that a Pegasus gate is loaded. It then rolls a 1 in 4 chance
 * and, on success, schedules one NORMAL-priority raid with a fixed payload after a random delay.
 * Pending raids are detected by scanning the director's events with isRaid, so at most one stays
 * uncompleted.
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

public final class WraithCampaign implements GalaxyCampaign {
    public static final WraithCampaign INSTANCE = new WraithCampaign();
    public static final String CAMPAIGN_ID = "wraith";
    public static final String FACTION_ID = "wraith";
    /**
     * Must stay identical to the payload isRaid compares against, because exact equality is the
     * only way these raids are recognised.
     */
    public static final String RAID_PAYLOAD = "wraith_tier_1";

    private static final String TARGET_WORLD_ID = "earth";
    private static final long MINIMUM_RAID_DELAY = 1200L * 2L;
    /**
     * Used as a nextInt bound, so the delay spans 2400 to 11999 ticks.
     */
    private static final int ADDITIONAL_RAID_DELAY = 1200 * 8;

    private WraithCampaign() {
    }

    @Override
    public String id() {
        return CAMPAIGN_ID;
    }

    @Override
    public void evaluate(ServerLevel level, GalaxyDirector director) {
        PegasusCampaignData pegasus = PegasusCampaignData.get(level.getServer().overworld());
        if (!pegasus.lanteaVisited()) return;

        if (hasPendingRaid(director)) return;
        if (!StargateConnectionManager.hasLoadedGateOfType(level.getServer(), RequiredGateType.PEGASUS)) return;
        // The random roll comes last, so the chance applies only to evaluations that pass every
        // other check.
        if (level.getRandom().nextInt(4) != 0) return;

        long trigger = level.getGameTime()
                + MINIMUM_RAID_DELAY
                + level.getRandom().nextInt(ADDITIONAL_RAID_DELAY);

        director.scheduleEvent(
                GalaxyEventType.RAID,
                GalaxyEventPriority.NORMAL,
                FACTION_ID,
                TARGET_WORLD_ID,
                trigger,
                RAID_PAYLOAD
        );

        SGJourneyMobs.LOGGER.debug(
                "Wraith campaign scheduled its one-tier Pegasus-gate raid for game time {}.",
                trigger
        );
    }

    public static boolean isRaid(GalaxyEventState event) {
        return event.type() == GalaxyEventType.RAID && RAID_PAYLOAD.equals(event.payload());
    }

    /**
     * Completed raids are skipped, so a finished raid never blocks a new one.
     */
    private static boolean hasPendingRaid(GalaxyDirector director) {
        for (GalaxyEventState event : director.allEvents()) {
            if (event.completed()) continue;
            if (isRaid(event)) return true;
        }
        return false;
    }
}
