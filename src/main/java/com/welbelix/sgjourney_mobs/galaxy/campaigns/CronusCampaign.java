/*
 * Runs Cronus's raids against Earth once a player has reached Unitas. activate starts the campaign
 * once: it makes Cronus aware and discovered, seeds his hate with STARTING_HATE and grants the
 * opening advancements. Each evaluate call then derives a raid tier from hate and may schedule one
 * raid event whose payload carries that tier. Scheduling is gated by any pending Cronus raid, a
 * one-hour cooldown and a tier-based chance. GalaxyDirector.defeatBoss calls onDefeated, which
 * closes open raids and hands Cronus's worlds to successors.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.advancements.AdvancementHelper;
import com.welbelix.sgjourney_mobs.advancements.ModAdvancements;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventPriority;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventType;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyIds;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;
import com.welbelix.sgjourney_mobs.galaxy.WorldState;
import com.welbelix.sgjourney_mobs.galaxy.directors.TerritoryDirector;

import net.minecraft.server.level.ServerLevel;

public final class CronusCampaign implements GalaxyCampaign {
    public static final CronusCampaign INSTANCE = new CronusCampaign();

    public static final String CAMPAIGN_ID = GalaxyIds.Bosses.CRONUS;
    public static final String SYSTEM_LORD_ID = GalaxyIds.SystemLords.CRONUS;

    public static final String RAID_PAYLOAD_PREFIX = "cronus_tier_";

    /**
     * At 20 ticks per second, 72000 ticks is one hour. It is counted from when a raid was
     * scheduled, not from when it triggers.
     */
    private static final long RAID_COOLDOWN_TICKS = 72000L; // 1 hour
    private static final long MINIMUM_RAID_DELAY = 2400L;  // 2 minutes
    /**
     * Used as the exclusive bound of nextInt, so the added delay is 0 to 9599 ticks.
     */
    private static final int ADDITIONAL_RAID_DELAY = 9600; // 0 to 8 additional minutes
    public static final int STARTING_HATE = 100;

    private CronusCampaign() {
    }

    @Override
    public String id() {
        return CAMPAIGN_ID;
    }

    public static void activate(ServerLevel level, GalaxyDirector director) {
        SystemLordState cronus = director.systemLord(SYSTEM_LORD_ID);
        // Unknown, already started or dead Cronus returns here, so a defeated Cronus does not
        // restart his campaign on a later visit to Unitas.
        if (cronus == null || cronus.campaignStarted() || !cronus.alive()) {
            return;
        }

        cronus.setCampaignStarted(true);
        cronus.setAwareOfPlayer(true);
        cronus.setDiscovered(true);
        cronus.setHateAtLeast(STARTING_HATE);
        AdvancementHelper.grantAll(level.getServer(), ModAdvancements.FIRST_CAMPAIGN);
        AdvancementHelper.grantAll(level.getServer(), ModAdvancements.FIRST_AWARENESS);
        AdvancementHelper.grantAll(level.getServer(), ModAdvancements.CHILDREN_OF_THE_GODS);
        // Raid strength is set from the hate just established; hate 100 gives tier 1.
        cronus.setRaidStrength(calculateRaidTier(cronus.hate()));
        director.discoverWorld(GalaxyIds.Worlds.UNITAS);
        director.discoverSystemLord(SYSTEM_LORD_ID);
        director.discoverBoss(CAMPAIGN_ID);
        director.data().setDirty();

        SGJourneyMobs.LOGGER.debug(
                "Cronus campaign activated after a player reached Unitas. Starting hate: {}, raid tier: {}.",
                cronus.hate(),
                cronus.raidStrength()
        );
    }

    @Override
    public void evaluate(ServerLevel level, GalaxyDirector director) {
        SystemLordState cronus = director.systemLord(SYSTEM_LORD_ID);
        // Raids are considered only while Cronus is alive, aware of the player and his campaign
        // has started.
        if (cronus == null || !cronus.alive() || !cronus.awareOfPlayer() || !cronus.campaignStarted()) {
            return;
        }

        // Keeps raid strength in step with hate changed elsewhere, such as through
        // increaseSystemLordHate, even on calls that schedule nothing.
        int raidTier = calculateRaidTier(cronus.hate());
        if (cronus.raidStrength() != raidTier) {
            cronus.setRaidStrength(raidTier);
            director.data().setDirty();
        }

        // Any unfinished event with a Cronus raid payload blocks scheduling, so this method keeps
        // one open Cronus raid at a time.
        if (hasPendingCronusRaid(director)) {
            return;
        }

        long currentGameTime = level.getGameTime();
        long nextAllowedRaid = cronus.lastRaidGameTime() + RAID_COOLDOWN_TICKS;
        // A lastRaidGameTime of 0 is treated as never raided, so the cooldown is skipped. For
        // example, a raid scheduled at 10000 allows the next one from 82000.
        if (cronus.lastRaidGameTime() > 0L && currentGameTime < nextAllowedRaid) {
            return;
        }

        // The chance is rolled on every call that gets this far: 1 in 2 at tier 5, down to 1 in 6
        // at tier 1.
        if (!passesRaidChance(level, raidTier)) {
            return;
        }

        // The raid triggers 2400 to 11999 ticks after the current game time.
        long triggerTime = currentGameTime + randomRaidDelay(level);
        GalaxyEventPriority priority = priorityForTier(raidTier);

        // The raid targets Earth for the Goa'uld faction, and the payload carries the tier, such
        // as cronus_tier_3, which tierFromPayload reads back.
        director.scheduleEvent(
            GalaxyEventType.RAID,
            priority,
            GalaxyIds.Factions.GOAULD,
            GalaxyIds.Worlds.EARTH,
            triggerTime,
            RAID_PAYLOAD_PREFIX + raidTier
        );

        // The cooldown starts from now, not from triggerTime.
        cronus.setLastRaidGameTime(currentGameTime);
        director.data().setDirty();

        SGJourneyMobs.LOGGER.debug(
            "CronusCampaign scheduled tier {} raid for game time {}. Hate: {}.",
            raidTier,
            triggerTime,
            cronus.hate()
        );
    }

    /**
     * Called when Cronus is defeated. Ends his pending raids, hands his worlds
     * to successors and clears his territory.
     */
    public static void onDefeated(GalaxyDirector director) {
        // Close every unfinished Cronus raid event.
        for (GalaxyEventState event : director.allEvents()) {
            // Raids are closed by setting their flags rather than removed. They are matched by
            // RAID type and payload prefix, the same test hasPendingCronusRaid uses.
            if (!event.completed() && isCronusRaid(event)) {
                event.setCompleted(true);
                event.setInProgress(false);
            }
        }

        // Resolve succession for every world Cronus still owns.
        for (WorldState world : director.data().worlds()) {
            // Every world whose owner lord is Cronus is passed to succession, not only Unitas.
            if (SYSTEM_LORD_ID.equals(world.ownerSystemLord())) {
                TerritoryDirector.resolveSuccession(director, world.id(), SYSTEM_LORD_ID);
            }
        }

        SystemLordState lord = director.systemLord(SYSTEM_LORD_ID);
        if (lord != null) {
            // Territory is zeroed only after succession has run for his worlds.
            lord.setTerritory(0);
        }

        director.data().setDirty();
    }

    /**
     * Tiers use bands of 250 hate: 749 gives 3 and 750 gives 4. Anything below 250, including
     * negative hate, gives 1.
     */
    public static int calculateRaidTier(int hate) {
        if (hate >= 1000) return 5;
        if (hate >= 750) return 4;
        if (hate >= 500) return 3;
        if (hate >= 250) return 2;
        return 1;
    }

    public static boolean isCronusRaid(GalaxyEventState event) {
        return event.type() == GalaxyEventType.RAID
                && event.payload() != null
                && event.payload().startsWith(RAID_PAYLOAD_PREFIX);
    }

    /**
     * Reads the tier back from a payload. cronus_tier_3 gives 3, and cronus_tier_9 is clamped to
     * 5. A null payload, a different prefix or a non-numeric suffix gives 1.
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

    private static boolean hasPendingCronusRaid(GalaxyDirector director) {
        for (GalaxyEventState event : director.allEvents()) {
            if (!event.completed() && isCronusRaid(event)) {
                return true;
            }
        }

        return false;
    }

    /**
     * nextInt(divisor) equals 0 with probability 1 in divisor, so higher tiers raid more often.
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
     * Tier 5 maps to CRITICAL, tiers 3 and 4 to HIGH, and tiers 1 and 2 to NORMAL.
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
