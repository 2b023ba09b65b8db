/*
 * Drives Sokar's campaign in two stages held in the director's SystemLordState. Before the
 * campaign has started, evaluate waits for the apophis boss to be defeated and schedules one
 * critical atmospheric intro event on earth. activate is what marks Sokar started, aware and
 * discovered with a starting hate of 100. After that, each evaluate recomputes the raid tier from
 * hate and, if no uncompleted Sokar raid exists and the cooldown has passed, rolls a tier-based
 * chance to schedule a delayed raid whose payload carries the tier. Every state change marks the
 * director data dirty.
 */
package com.welbelix.sgjourney_mobs.galaxy.campaigns;

import com.welbelix.sgjourney_mobs.SGJourneyMobs;
import com.welbelix.sgjourney_mobs.galaxy.AtmosphericPayload;
import com.welbelix.sgjourney_mobs.galaxy.BossState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyDirector;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventPriority;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventState;
import com.welbelix.sgjourney_mobs.galaxy.GalaxyEventType;
import com.welbelix.sgjourney_mobs.galaxy.SystemLordState;

import net.minecraft.server.level.ServerLevel;

/**
 * Sokar campaign with his own hate, tier and raid cadence.
 *
 * <p>His introduction is not scheduled until Apophis has been defeated. Once active,
 * his hate grows from Jaffa, Serpent Guards, Dogs, Birds and First Prime Deaths.</p>
 */
public final class SokarCampaign implements GalaxyCampaign {
    public static final SokarCampaign INSTANCE = new SokarCampaign();

    public static final String CAMPAIGN_ID = "sokar";
    public static final String SYSTEM_LORD_ID = "sokar";
    /**
     * The tier number is appended to this prefix, giving payloads such as sokar_tier_3;
     * isSokarRaid and tierFromPayload both depend on it.
     */
    public static final String RAID_PAYLOAD_PREFIX = "sokar_tier_";
    public static final int STARTING_HATE = 100;

    /**
     * At 1200 ticks per game minute this is 72000 ticks, one hour between scheduled raids.
     */
    private static final long RAID_COOLDOWN_TICKS = 1200L * 60L;
    private static final long MINIMUM_RAID_DELAY = 1200L * 2L;
    /**
     * Used as a nextInt bound, so the raid delay spans 2400 to 11999 ticks.
     */
    private static final int ADDITIONAL_RAID_DELAY = 1200 * 8;
    private static final long MINIMUM_INTRO_DELAY = 1200L * 2L;
    /**
     * The extra 1 makes the nextInt bound inclusive of 3600, so the intro delay spans 2400 to 6000
     * ticks.
     */
    private static final int ADDITIONAL_INTRO_DELAY = 1200 * 3 + 1;

    private SokarCampaign() {
    }

    @Override
    public String id() {
        return CAMPAIGN_ID;
    }

    /**
     * Runs only once: it returns early if Sokar is unknown, already started or dead. The raid tier
     * is computed from the hate left after setHateAtLeast, so it reflects any hate above 100.
     */
    public static void activate(ServerLevel level, GalaxyDirector director) {
        SystemLordState sokar = director.systemLord(SYSTEM_LORD_ID);
        if (sokar == null || sokar.campaignStarted() || !sokar.alive()) return;

        sokar.setCampaignStarted(true);
        sokar.setAwareOfPlayer(true);
        sokar.setDiscovered(true);
        sokar.setHateAtLeast(STARTING_HATE);
        sokar.setRaidStrength(calculateRaidTier(sokar.hate()));

        director.discoverSystemLord(SYSTEM_LORD_ID);
        director.discoverBoss(SYSTEM_LORD_ID);

        director.data().setDirty();
        SGJourneyMobs.LOGGER.debug("Sokar campaign activated after his transmission. Starting hate: {}, raid tier: {}.",
                sokar.hate(), sokar.raidStrength());
    }

    @Override
    public void evaluate(ServerLevel level, GalaxyDirector director) {
        SystemLordState sokar = director.systemLord(SYSTEM_LORD_ID);
        if (sokar == null || !sokar.alive()) return;

        // Until activate marks the campaign started, evaluate only tries to schedule the intro.
        if (!sokar.campaignStarted()) {
            scheduleIntroIfReady(level, director);
            return;
        }

        if (!sokar.awareOfPlayer()) return;

        int raidTier = calculateRaidTier(sokar.hate());
        // Keeps the stored raid strength matching the current hate, and marks data dirty only when
        // the tier changes.
        if (sokar.raidStrength() != raidTier) {
            sokar.setRaidStrength(raidTier);
            director.data().setDirty();
        }

        // Allows only one uncompleted Sokar raid at a time, whatever its tier.
        if (hasPendingSokarRaid(director)) return;

        long now = level.getGameTime();
        long nextAllowed = sokar.lastRaidGameTime() + RAID_COOLDOWN_TICKS;
        // A lastRaidGameTime of 0 counts as never raided, so the first raid is not held back by
        // the cooldown.
        if (sokar.lastRaidGameTime() > 0L && now < nextAllowed) return;

        if (!passesRaidChance(level, raidTier)) return;

        long trigger = now + randomRaidDelay(level);
        director.scheduleEvent(
                GalaxyEventType.RAID,
                priorityForTier(raidTier),
                "goauld",
                "earth",
                trigger,
                RAID_PAYLOAD_PREFIX + raidTier
        );
        // The cooldown counts from when the raid is scheduled, not from when it triggers.
        sokar.setLastRaidGameTime(now);
        director.data().setDirty();

        SGJourneyMobs.LOGGER.debug(
                "SokarCampaign scheduled tier {} raid for game time {}. Hate: {}.",
                raidTier, trigger, sokar.hate()
        );
    }

    private static void scheduleIntroIfReady(ServerLevel level, GalaxyDirector director) {
        BossState apophis = director.boss("apophis");
        if (apophis == null || !apophis.defeated()) return;
        // Skips the intro if an intro event already exists in the director's list, whether pending
        // or completed.
        if (hasPendingIntro(director) || hasCompletedIntro(director)) return;

        long trigger = level.getGameTime() + MINIMUM_INTRO_DELAY + level.getRandom().nextInt(ADDITIONAL_INTRO_DELAY);
        director.scheduleEvent(
                GalaxyEventType.ATMOSPHERIC,
                GalaxyEventPriority.CRITICAL,
                "goauld",
                "earth",
                trigger,
                AtmosphericPayload.SOKAR_INTRO.name()
        );
        director.data().setDirty();
        SGJourneyMobs.LOGGER.debug("Apophis is defeated. Scheduled Sokar's introduction for game time {}.", trigger);
    }

    /**
     * Example: hate 600 reaches 500 but not 750, so tier 3. Anything under 250, including negative
     * hate, is tier 1.
     */
    public static int calculateRaidTier(int hate) {
        if (hate >= 1000) return 5;
        if (hate >= 750) return 4;
        if (hate >= 500) return 3;
        if (hate >= 250) return 2;
        return 1;
    }

    /**
     * Reads back the tier written into raid payloads. sokar_tier_4 gives 4, sokar_tier_9 is
     * clamped to 5 and sokar_tier_0 to 1. Null, non-Sokar or non-numeric payloads fall back to 1.
     */
    public static int tierFromPayload(String payload) {
        if (payload == null || !payload.startsWith(RAID_PAYLOAD_PREFIX)) return 1;
        try {
            int parsed = Integer.parseInt(payload.substring(RAID_PAYLOAD_PREFIX.length()));
            return Math.max(1, Math.min(5, parsed));
        } catch (NumberFormatException exception) {
            return 1;
        }
    }

    private static boolean hasPendingIntro(GalaxyDirector director) {
        for (GalaxyEventState event : director.allEvents()) {
            if (event.completed()) continue;
            if (event.type() == GalaxyEventType.ATMOSPHERIC
                    && AtmosphericPayload.SOKAR_INTRO.name().equalsIgnoreCase(event.payload())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasCompletedIntro(GalaxyDirector director) {
        for (GalaxyEventState event : director.allEvents()) {
            if (!event.completed()) continue;
            if (event.type() == GalaxyEventType.ATMOSPHERIC
                    && AtmosphericPayload.SOKAR_INTRO.name().equalsIgnoreCase(event.payload())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPendingSokarRaid(GalaxyDirector director) {
        for (GalaxyEventState event : director.allEvents()) {
            if (event.completed()) continue;
            if (isSokarRaid(event)) return true;
        }
        return false;
    }

    private static boolean isSokarRaid(GalaxyEventState event) {
        // A prefix match, so a raid of any tier counts.
        return event.type() == GalaxyEventType.RAID
                && event.payload() != null
                && event.payload().startsWith(RAID_PAYLOAD_PREFIX);
    }

    private static boolean passesRaidChance(ServerLevel level, int tier) {
        // The chance per evaluation is 1 in denominator, from 1/6 at tier 1 to 1/2 at tier 5, so
        // higher hate brings raids sooner on average.
        int denominator = switch (tier) {
            case 2 -> 5;
            case 3 -> 4;
            case 4 -> 3;
            case 5 -> 2;
            default -> 6;
        };
        return level.getRandom().nextInt(denominator) == 0;
    }

    private static GalaxyEventPriority priorityForTier(int tier) {
        return switch (tier) {
            // Tiers 1 and 2 fall to the default and get NORMAL priority.
            case 3, 4 -> GalaxyEventPriority.HIGH;
            case 5 -> GalaxyEventPriority.CRITICAL;
            default -> GalaxyEventPriority.NORMAL;
        };
    }

    private static long randomRaidDelay(ServerLevel level) {
        return MINIMUM_RAID_DELAY + level.getRandom().nextInt(ADDITIONAL_RAID_DELAY);
    }
}
