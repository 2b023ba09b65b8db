/*
 * Runs a single system lord's campaign against the player, with its state held in the
 * SystemLordState the director returns. activate starts the campaign once: it sets the lord's
 * flags, raises hate to at least 100, grants advancements and records discoveries. After that,
 * each evaluate call recomputes a raid tier from hate. If no Apophis raid is pending and the
 * cooldown has passed, it rolls a chance that depends on the tier and schedules a raid on "earth".
 * The payload "apophis_tier_N" links events back to this campaign through isApophisRaid and
 * tierFromPayload. Every state change is followed by setDirty on the director's data.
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

public final class ApophisCampaign implements GalaxyCampaign {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final ApophisCampaign INSTANCE = new ApophisCampaign();

    public static final String CAMPAIGN_ID = "apophis";
    public static final String SYSTEM_LORD_ID = "apophis";

    /**
     * The tier number is appended to this prefix, as in "apophis_tier_3"; isApophisRaid and
     * tierFromPayload both depend on that format.
     */
    public static final String RAID_PAYLOAD_PREFIX = "apophis_tier_";

    /**
     * Applied as a floor on activation; a hate of 100 maps to tier 1 in calculateRaidTier.
     */
    public static final int STARTING_HATE = 100;

    /**
     * Minimum rest time after one raid, measured in in-game ticks.
     * 72000 = one hour of real time at 20 ticks/second.
     */
    private static final long RAID_COOLDOWN_TICKS = 72_000L;

    /**
     * Scheduled raid delay range.
     * 2400 ticks = 2 minutes.
     * 9600 additional ticks = up to 8 more minutes.
     */
    private static final long MINIMUM_RAID_DELAY = 2400L;
    /**
     * randomRaidDelay adds nextInt of this bound, so a raid fires 2400 to 11999 ticks after it is
     * scheduled.
     */
    private static final int ADDITIONAL_RAID_DELAY = 9600;

    private ApophisCampaign() {
    }

    @Override
    public String id() {
        return CAMPAIGN_ID;
    }

    /**
     * Called once the player reaches Chulak for the first time.
     */
    public static void activate(ServerLevel level, GalaxyDirector director) {
        SystemLordState apophis = director.systemLord(SYSTEM_LORD_ID);

        // The campaignStarted check makes repeated calls do nothing, so the hate floor and the
        // advancements apply only on the first activation.
        if (apophis == null || apophis.campaignStarted()) {
            return;
        }

        apophis.setCampaignStarted(true);
        apophis.setAwareOfPlayer(true);
        apophis.setDiscovered(true);
        apophis.setHateAtLeast(STARTING_HATE);

        AdvancementHelper.grantAll(level.getServer(), ModAdvancements.FIRST_CAMPAIGN);
        AdvancementHelper.grantAll(level.getServer(), ModAdvancements.FIRST_AWARENESS);
        AdvancementHelper.grantAll(level.getServer(), ModAdvancements.CHILDREN_OF_THE_GODS);

        // Raid strength is set here so it matches hate before the first evaluate call.
        int tier = calculateRaidTier(apophis.hate());
        apophis.setRaidStrength(tier);

        director.discoverWorld("chulak");
        director.discoverSystemLord(SYSTEM_LORD_ID);

        // Marks the director's data as changed so the flags set above are kept.
        director.data().setDirty();

        SGJourneyMobs.LOGGER.debug(
                "Apophis campaign activated after a player reached Chulak. Starting hate: {}, raid tier: {}.",
                apophis.hate(),
                apophis.raidStrength()
        );
    }

    @Override
    public void evaluate(ServerLevel level, GalaxyDirector director) {
        SystemLordState apophis = director.systemLord(SYSTEM_LORD_ID);

        // All four conditions must hold, so nothing happens until activate has set campaignStarted
        // and awareOfPlayer.
        if (apophis == null || !apophis.alive() || !apophis.awareOfPlayer() || !apophis.campaignStarted()) {
            return;
        }

        int tier = calculateRaidTier(apophis.hate());

        // Writes and marks data dirty only when the tier changed, rather than on every call.
        if (apophis.raidStrength() != tier) {
            apophis.setRaidStrength(tier);
            director.data().setDirty();
        }

        // Only one unfinished Apophis raid exists at a time; the tier refresh above still runs
        // while a raid is waiting.
        if (hasPendingApophisRaid(director)) {
            return;
        }

        long gameTime = level.getGameTime();
        long earliestNextRaid = apophis.lastRaidGameTime() + RAID_COOLDOWN_TICKS;

        // A last raid time of 0 is treated as never raided and skips the cooldown. Otherwise, a
        // last raid at tick 10000 blocks new raids until tick 82000.
        if (apophis.lastRaidGameTime() > 0L && gameTime < earliestNextRaid) {
            return;
        }

        // The chance is rolled on each evaluate that reaches this point, so the odds per call
        // depend on the tier.
        if (!passesRaidChance(level, tier)) {
            return;
        }

        long triggerTime = gameTime + randomRaidDelay(level);
        GalaxyEventPriority priority = priorityForTier(tier);

        // Arguments are event type, priority, source faction, target world, trigger time and
        // payload, in the same order the other campaigns use.
        director.scheduleEvent(
                GalaxyEventType.RAID,
                priority,
                "goauld",
                "earth",
                triggerTime,
                RAID_PAYLOAD_PREFIX + tier
        );

        // The cooldown counts from when the raid is scheduled, not from when it triggers 2400 to
        // 11999 ticks later.
        apophis.setLastRaidGameTime(gameTime);
        director.data().setDirty();

        SGJourneyMobs.LOGGER.debug(
                "ApophisCampaign scheduled tier {} raid for game time {}. Hate: {}.",
                tier,
                triggerTime,
                apophis.hate()
        );
    }

    /**
     * Converts Hate into Apophis raid intensity.
     */
    public static int calculateRaidTier(int hate) {
        // Thresholds are inclusive: 249 gives 1, 250 gives 2, 999 gives 4, and 1000 or more gives
        // 5; zero and negative hate give 1.
        if (hate >= 1000) {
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

    public static boolean isApophisRaid(GalaxyEventState event) {
        // Matches on type and prefix only, so any RAID event whose payload starts with the prefix
        // counts, whatever follows it.
        return event.type() == GalaxyEventType.RAID
                && event.payload() != null
                && event.payload().startsWith(RAID_PAYLOAD_PREFIX);
    }

    public static int tierFromPayload(String payload) {
        // A missing or foreign payload is read as tier 1.
        if (payload == null || !payload.startsWith(RAID_PAYLOAD_PREFIX)) {
            return 1;
        }

        String value = payload.substring(RAID_PAYLOAD_PREFIX.length());

        try {
            // The parsed tier is clamped to 1..5: "apophis_tier_9" gives 5 and "apophis_tier_0"
            // gives 1, while "apophis_tier_x" or an empty suffix throws and falls back to 1.
            return Math.max(1, Math.min(5, Integer.parseInt(value)));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    private static boolean hasPendingApophisRaid(GalaxyDirector director) {
        for (GalaxyEventState event : director.allEvents()) {
            // Completed events are skipped so that finished raids do not block new ones.
            if (event.completed()) {
                continue;
            }

            if (isApophisRaid(event)) {
                return true;
            }
        }

        return false;
    }

    private static boolean passesRaidChance(ServerLevel level, int tier) {
        // nextInt(n) == 0 has probability 1/n: tier 1 is 1 in 6, tier 2 is 1 in 5, and so on up to
        // tier 5 at 1 in 2. The default also covers any tier outside 2..5.
        int randomChance = switch (tier) {
            case 2 -> 5;
            case 3 -> 4;
            case 4 -> 3;
            case 5 -> 2;
            default -> 6;
        };

        return level.getRandom().nextInt(randomChance) == 0;
    }

    private static GalaxyEventPriority priorityForTier(int tier) {
        // Tier 5 is critical, tiers 3 and 4 are high, and tiers 1, 2 and anything else are normal.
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
